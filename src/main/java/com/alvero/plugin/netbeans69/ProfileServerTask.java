/*
 * Ant task that starts the application server of a NetBeans Java EE project in profile mode. It
 * resolves the NetBeans project owning the Ant project's base directory and checks its
 * configuration type. It then reaches the server instance through the module provider and checks
 * its deployment manager class. Only then does it start the server, polling until it runs or four
 * minutes pass. ProfilerPatch.delegating is shared static state, held false only while the start
 * and wait run.
 */
package com.alvero.plugin.netbeans69;

import java.io.IOException;

import javax.enterprise.deploy.spi.DeploymentManager;
import javax.enterprise.deploy.spi.status.ProgressObject;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.netbeans.api.project.FileOwnerQuery;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectManager;
import org.netbeans.modules.j2ee.deployment.devmodules.api.Deployment;
import org.netbeans.modules.j2ee.deployment.devmodules.spi.J2eeModuleProvider;
import org.netbeans.modules.j2ee.deployment.impl.ServerInstance;
import org.netbeans.modules.j2ee.deployment.impl.ServerRegistry;
import org.netbeans.spi.project.AuxiliaryConfiguration;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;

public final class ProfileServerTask
  extends Task implements Deployment.Logger
{
  /**
   * Every failed check throws BuildException, which fails the Ant build; checks run in order, so
   * later ones can rely on earlier lookups having succeeded.
   */
  public void execute()
    throws BuildException
  {
    FileObject fo = FileUtil.toFileObject(getProject().getBaseDir());
    
    if (fo == null) {
      throw new BuildException("Invalid project configuration");
    }
    
    // Syncs the directory with the disk first, so metadata written by earlier build steps is seen
    // by the project lookup.
    fo.refresh();
    
    Project project;
    
    try {
      // The IOException is replaced by a plain message, so its cause is not kept.
      project = ProjectManager.getDefault().findProject(fo);
    } catch (IOException ex) {
      throw new BuildException("Cannot find project");
    }
    
    if (project == null) {
      throw new BuildException("Cannot find project (findProject returned null)");
    }
    
    AuxiliaryConfiguration ac = project.getLookup().lookup(AuxiliaryConfiguration.class);
    

    if (ac == null) {
      throw new BuildException("Cannot find project configuration");
    }
    
    // The project passes if any one of these eight shared data fragments exists: three web, two
    // EAR and three EJB-jar namespaces, probed in that order.
    if (ac.getConfigurationFragment("data", "http://www.netbeans.org/ns/web-project/1", true) == null) {
      if (ac.getConfigurationFragment("data", "http://www.netbeans.org/ns/web-project/2", true) == null) {
        if (ac.getConfigurationFragment("data", "http://www.netbeans.org/ns/web-project/3", true) == null) {
          if (ac.getConfigurationFragment("data", "http://www.netbeans.org/ns/j2ee-earproject/1", true) == null) {
            if (ac.getConfigurationFragment("data", "http://www.netbeans.org/ns/j2ee-earproject/2", true) == null) {
              if (ac.getConfigurationFragment("data", "http://www.netbeans.org/ns/j2ee-ejbjarproject/1", true) == null) {
                if (ac.getConfigurationFragment("data", "http://www.netbeans.org/ns/j2ee-ejbjarproject/2", true) == null) {
                  if (ac.getConfigurationFragment("data", "http://www.netbeans.org/ns/j2ee-ejbjarproject/3", true) == null) {
                    throw new BuildException("Only Web Projects can be profiled through <profileserver> task");
                  }
                }
              }
            }
          } } } }
    // The server instance comes from the module provider of whichever project owns the base
    // directory, not from the project object found above.
    J2eeModuleProvider jmp = FileOwnerQuery.getOwner(fo).getLookup().lookup(J2eeModuleProvider.class);
    

    final ServerInstance si = ServerRegistry.getInstance().getServerInstance(jmp.getServerInstanceID());
    if (si == null) {
      throw new BuildException("Cannot find server instance");
    }

    DeploymentManager dm = si.getDeploymentManager();
    
    if (dm == null) {
      throw new BuildException("Cannot detect Deployment Manager");
    }
    
    String dmClass = dm.getClass().getName();
    
    // Matching is by class-name suffix, so any class whose name ends in e.g. "TomcatManager"
    // passes; others stop the task before ProfilerPatch is touched.
    if ((!dmClass.endsWith("TomcatManager")) && 
      (!dmClass.endsWith("SunDeploymentManager")) && 
      (!dmClass.endsWith("Hk2DeploymentManager")) && 
      (!dmClass.endsWith("JBDeploymentManager")) && 
      (!dmClass.endsWith("WLDeploymentManager"))) {
      throw new BuildException("Unknown deployment manager class: " + dmClass);
    }
    
    try
    {
      // The task fails here, before the server is touched, when ProfilerPatch.install() returns false.
      if (!ProfilerPatch.install())
        throw new BuildException("Can't start profiler: cannot set provider");
      // Cleared only for the startup window; the finally block restores it.
      ProfilerPatch.delegating = false;
      

      // WebLogic runs its domain's start script with the profiler's JVM options (WebLogicStarter), as 6.8's task does
      ProgressObject start = null;
      if (dmClass.endsWith("WLDeploymentManager")) {
        // The profiler's JVM arguments are joined with single spaces, e.g. "-Xmx512m" and "-Xss1m"
        // become "-Xmx512m -Xss1m"; the returned ProgressObject is kept so the wait loop can
        // detect a failed start.
        start = new WebLogicStarter(dm, si.getStartServer(), si.getInstanceProperties()).startInProfileMode(
          String.join(" ", ServerRegistry.getProfiler().getSettings(jmp.getServerInstanceID(), false).getJvmArgs()));
      // the served j2eeserver has only startProfile(boolean, Logger): it takes the settings from the same Profiler
      } else if (!si.startProfile(true, this)) {
        throw new BuildException("Starting server in profile mode failed");
      }
      
      // Deadline of 240000 ms, i.e. four minutes from now.
      long limit = System.currentTimeMillis() + 240000L;
      

      // Polls once a second; for non-WebLogic servers start stays null, so only the timeout can
      // end a wait that never sees the server running.
      while (!si.isRunning()) {
        if (System.currentTimeMillis() > limit) {
          throw new BuildException("Server start timeout");
        }
        if (start != null && start.getDeploymentStatus().isFailed()) {
          throw new BuildException("Starting server in profile mode failed: " + start.getDeploymentStatus().getMessage());
        }
        
        try {
          Thread.sleep(1000L);

        }
        catch (Exception e) {
          // An interrupted sleep also ends the wait, as a build failure.
          throw new BuildException(e);
        }
      }
      

      si.refresh();
    } finally {
      // This runs even when startup or the wait throws, so ProfilerPatch.delegating is always left
      // true after the task ends.
      ProfilerPatch.delegating = true;
    }
  }
}
