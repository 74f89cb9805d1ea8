/*
 * Static helpers for NetBeans project and Java platform data: a project's display name and
 * evaluated properties, the project owning a node's file, lookups of installed platforms by
 * install path or Ant name, and the install path of a platform. The methods share no state and can
 * be called in any order.
 */
package com.alvero.plugin.netbeans70.source;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.netbeans.api.java.platform.JavaPlatform;
import org.netbeans.api.java.platform.JavaPlatformManager;
import org.netbeans.api.project.FileOwnerQuery;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectInformation;
import org.netbeans.spi.project.support.ant.PropertyEvaluator;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.nodes.Node;

public final class ProjectHelper
{
  public static String getProjectName(Project project)
  {
    if (project == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    String result = project.getLookup().lookup(ProjectInformation.class).getDisplayName();
    if (result == null) throw new IllegalStateException("Method must not return null");
    return result;
  }


  public static Map<String, String> getProjectProperties(Project project)
  {
    if (project == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    // The evaluator is fetched reflectively, trying evaluator then getEvaluator; when neither
    // yields one, an empty map is returned.
    PropertyEvaluator evaluator = invokeNoArgMethod(project, "evaluator");
    if (evaluator == null) evaluator = invokeNoArgMethod(project, "getEvaluator");
    return evaluator != null ? evaluator.getProperties() : new HashMap();
  }


  // Calls a declared no-argument method of the project reflectively; returns null on any failure.
  private static PropertyEvaluator invokeNoArgMethod(Project project, String methodName)
  {
    if (project == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (methodName == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    try
    {
      // Only methods declared on the project's own class are found, not inherited ones;
      // setAccessible allows non-public ones.
      Method method = project.getClass().getDeclaredMethod(methodName, new Class[0]);
      method.setAccessible(true);
      return (PropertyEvaluator)method.invoke(project, new Object[0]);
    }
    catch (Throwable t)
    {
      return null;
    }
  }


  /**
   * A null path means the default platform. Otherwise returns the first installed platform with
   * exactly one install folder for which PathUtils.isUnder accepts the path, or null; platforms
   * with zero or several folders never match.
   */
  public static JavaPlatform findPlatformByInstallPath(String installPath)
  {
    if (installPath == null) return JavaPlatform.getDefault();
    for (JavaPlatform platform : JavaPlatformManager.getDefault().getInstalledPlatforms())
    {
      Collection platformHomes = platform.getInstallFolders();
      File platformHome = platformHomes.size() != 1 ? null : FileUtil.toFile((FileObject)platformHomes.iterator().next());
      if ((platformHome != null) && (com.alvero.util.PathUtils.isUnder(new File(installPath), platformHome)))
      {
        return platform;
      }
    } 
    return null;
  }


  public static JavaPlatform findPlatformByAntName(String platformName)
  {
    // A null name and the literal default both select the default platform; otherwise the name is
    // compared with each platform's platform.ant.name property, null when none matches.
    if ((platformName == null) || (platformName.equals("default"))) return JavaPlatform.getDefault();
    for (JavaPlatform platform : JavaPlatformManager.getDefault().getInstalledPlatforms())
    {
      if (platformName.equals(platform.getProperties().get("platform.ant.name")))
      {
        return platform;
      }
    }
    return null;
  }


  public static Project getProjectOfNode(Node node)
  {
    DataObject dataObject = node.getCookie(DataObject.class);
    FileObject fileObject = dataObject.getPrimaryFile();
    // FileOwnerQuery yields null for a file outside any project.
    return FileOwnerQuery.getOwner(fileObject);
  }


  public static String getInstallPath(JavaPlatform platform)
  {
    if (platform == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    Collection platformHomes = platform.getInstallFolders();
    // A platform with no install folders yields null; with several, only the first is used.
    if (platformHomes.isEmpty()) return null;
    FileObject platformHome = (FileObject)platformHomes.iterator().next();
    return platformHome.getPath();
  }
}
