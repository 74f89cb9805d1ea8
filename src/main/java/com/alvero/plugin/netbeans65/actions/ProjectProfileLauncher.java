/*
 * Prepares a profiling copy of a NetBeans project's Ant scripts and launches it. profile() first
 * sorts the project by the suffix of its class name and runs LaunchChecker.diagnose.
 * writeBuildFiles then writes yjp-build.xml, and for non-J2EE launches also
 * nbproject/yjp-build-impl.xml, with the agent arguments or an extra profiling target added.
 * profile() then picks an Ant target and properties for the project kind and runs yjp-build.xml
 * through ActionUtils.runTarget. The scripts must be written first, because each branch looks
 * yjp-build.xml up in the project directory afterwards. Problems found before launch go to an
 * error dialog; reflective failures during launch are rethrown unchecked.
 */
package com.alvero.plugin.netbeans65.actions;

import com.alvero.ProfilerEnv;
import com.alvero.agent.AgentOptions;
import com.alvero.ide.AgentPathBuilder;
import com.alvero.launcher.LaunchChecker;
import com.alvero.plugin.netbeans6.settings.AlveRoProfilerSettings2;
import com.alvero.plugin.netbeans6.source.LookupChain;
import com.alvero.plugin.netbeans6.source.ProjectUtils2;
import com.alvero.util.Assertions;
import com.alvero.util.ElementIterator;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.tools.ant.module.api.support.ActionUtils;
import org.netbeans.api.project.Project;
import org.netbeans.modules.web.api.webmodule.RequestParametersQuery;
import org.netbeans.modules.web.api.webmodule.WebModule;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileLock;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.util.Lookup;
import org.openide.util.SharedClassObject;
import org.openide.util.Utilities;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class ProjectProfileLauncher {
  /**
   * All paths are relative to the project directory. The yjp- files are generated copies, and the
   * generated scripts add delete tasks for them.
   */
  private static final String BUILD_XML_FILE = "build.xml";
  private static final String BUILD_IMPL_XML_FILE = "nbproject/build-impl.xml";
  private static final String YJP_BUILD_XML_FILE = "yjp-build.xml";
  private static final String YJP_BUILD_IMPL_XML_FILE = "nbproject/yjp-build-impl.xml";
  private static final String PROFILE_J2EE_TARGET = "yjp-profile-j2ee";

  /**
   * actionName is the IDE action, such as "run" or "run-single". context is the action's lookup,
   * which the project's action provider reads to find the selected files. active is read only for
   * "run-single" and must then be non-null.
   */
  public static void profile(Project project, String actionName, Lookup context, DataObject active) {
    Assertions.requireNonNull(project);
    String projectClsName = project.getClass().getName();

    if (projectClsName.endsWith("FreeformProject")) {
      showError("'Profile' action does not support free form projects, because the necessary information cannot be retrieved automatically from Ant scripts with arbitrary structure.\n\nTo profile, please manually edit project's Ant script, patching the command line that launches the application.\n\nPlease read more in the AlveRo Java Profiler's Help, section \"Enabling profiling manually\".");
      return;
    }

    // A null result means launching can go ahead; otherwise the returned text is shown as is.
    String error = LaunchChecker.diagnose();
    if (error != null) {
      showError(error);
      return;
    }

    Lookup lookup = project.getLookup();

    boolean isJ2SE = projectClsName.endsWith("J2SEProject");
    // Web, enterprise application and EJB module projects all take the web branch below.
    boolean isWebprj = projectClsName.endsWith("WebProject") || projectClsName.endsWith("EarProject") || projectClsName.endsWith("EjbJarProject");
    boolean isNbModule = projectClsName.endsWith("NbModuleProject");

    if (!(isWebprj || isJ2SE || isNbModule)) {
      showError("This project type is not supported: " + projectClsName);
      return;
    }

    // Only the exact name "run-single" profiles a single file; any other action name runs the
    // whole project.
    boolean runSingle = actionName.equals("run-single");

    boolean profilingHtml = false;
    boolean profilingJsp = false;
    boolean profilingJava = false;

    // The kind of the selected file comes from its data object's class name, and forms count as
    // Java. If none of the three matches, a web project ends at "Profiling not supported".
    if (runSingle) {
      String pcn = active.getClass().getName();
      profilingHtml = pcn.endsWith("HtmlDataObject");
      profilingJsp = pcn.endsWith("JspDataObject");
      profilingJava = pcn.endsWith("JavaDataObject") || pcn.endsWith("FormDataObject");
    }

    try {
      // For a single file, a J2EE target is added only for JSP or HTML; otherwise only for web
      // projects. For example, "run-single" on a servlet class in a web project passes false, so
      // build-impl is patched and run-main is used; plain "run" on a web project passes true.
      writeBuildFiles(project, runSingle ? profilingJsp || profilingHtml : isWebprj);
    } catch (Exception e) {
      e.printStackTrace();
      showError("Error creating build files for profiling:\n" + e.getMessage());
      return;
    }

    if (isJ2SE) {
      try {
        // The class is loaded through the project's own class loader without being initialized, so
        // the lookup can match the provider instance.
        Object provider = lookup.lookup(Class.forName("org.netbeans.modules.java.j2seproject.J2SEActionProvider", false, project.getClass().getClassLoader()));
        if (provider == null) {
          // Dig the action provider out of the project lookup's internal item list
          LookupChain probe = new LookupChain();
          probe.addFieldValue("baseLookup");
          probe.addFieldValue("allItems");
          probe.addFieldValue("elementData");
          probe.addArrayElements();
          probe.addFieldValue("obj");
          probe.addMatchingClass("org.netbeans.modules.java.j2seproject.J2SEActionProvider");
          Object[] arr = probe.collect(lookup);
          // Only the first matching item found by the chain is used.
          if (arr.length > 0) {
            provider = arr[0];
          }
        }
        if (provider == null) {
          showError("Cannot find the project's action provider");
          return;
        }

        Method getTargetNames = provider.getClass().getDeclaredMethod("getTargetNames", String.class, Lookup.class, Properties.class);
        getTargetNames.setAccessible(true);
        Properties p = new Properties();
        // The provider takes dotted action names ("run-single" becomes "run.single"), fills p with
        // properties and returns the targets. A null result leaves nothing to run. Empty targets
        // or properties are passed on as null rather than empty.
        String[] targetNames = (String[]) getTargetNames.invoke(provider, actionName.replace('-', '.'), context, p);
        if (targetNames != null) {
          if (targetNames.length == 0)
            targetNames = null;
          if (p.keySet().size() == 0)
            p = null;
          // The provider's targets run against the generated script, which imports
          // yjp-build-impl.xml where the agent arguments were added.
          FileObject script = project.getProjectDirectory().getFileObject(YJP_BUILD_XML_FILE);
          ActionUtils.runTarget(script, targetNames, p);
        }
      } catch (Exception ex) {
        throw new RuntimeException(ex);
      }
    } else if (isNbModule) {
      try {
        Properties p = new Properties();
        AgentOptions options = new AgentOptions(AlveRoProfilerSettings2.getInstance().getExternalizedOptions());
        String s = AgentPathBuilder.create(options, ProjectUtils2.getProjectDisplayName(project), AgentPathBuilder.LaunchMode.plainPath);

        // The agent path is wrapped as -J"<path>" in run.args.
        p.put("run.args", "-J\"" + s + "\"");

        FileObject script = project.getProjectDirectory().getFileObject(YJP_BUILD_XML_FILE);
        // Module projects always run the "run" target, whatever the action name.
        ActionUtils.runTarget(script, new String[]{"run"}, p);
      } catch (IOException ex) {
        throw new RuntimeException(ex);
      }
    } else if (isWebprj) {
      try {
        Properties p = new Properties();
        String dst = null;

        // A whole web project run uses the target that writeBuildFiles appended to yjp-build.xml.
        if (!runSingle) {
          dst = PROFILE_J2EE_TARGET;
        } else {
          Class webapCls = Class.forName("org.netbeans.modules.web.project.WebActionProvider", false, project.getClass().getClassLoader());
          Object webap = lookup.lookup(webapCls);
          Assertions.requireNonNull(webap);

          if (profilingJsp) {
            try {
              Assertions.requireNonNull(active);
              // The JSP's own getURL gives the URL part when that method is declared on its class.
              // Otherwise the provider's findJsps is used, and only the first JSP with its request
              // parameters counts.
              Method getURL = active.getClass().getDeclaredMethod("getURL", new Class[]{});
              getURL.setAccessible(true);
              String url = (String) getURL.invoke(active, new Object[]{});
              p.setProperty("client.urlPart", url);
            } catch (NoSuchMethodException e1) {
              Method findJsps = webapCls.getDeclaredMethod("findJsps", new Class[]{Lookup.class});
              findJsps.setAccessible(true);
              FileObject[] jsps = (FileObject[]) findJsps.invoke(webap, new Object[]{context});
              if (jsps == null || jsps.length == 0) {
                showError("No .jsp files specified");
                return;
              }
              String path = RequestParametersQuery.getFileAndParameters(jsps[0]);
              p.setProperty("client.urlPart", path);
            }

            dst = PROFILE_J2EE_TARGET;
          } else if (profilingHtml) {
            Method findHtml = webapCls.getDeclaredMethod("findHtml", new Class[]{Lookup.class});
            findHtml.setAccessible(true);
            FileObject[] htmls = (FileObject[]) findHtml.invoke(webap, new Object[]{context});
            if (htmls == null || htmls.length == 0) {
              showError("No .html files specified");
              return;
            }

            // The URL part is relative to the web module's document base, with a leading slash and
            // spaces encoded. For example, "sub dir/index.html" under the base becomes
            // "/sub%20dir/index.html".
            String path = "/" + FileUtil.getRelativePath(WebModule.getWebModule(htmls[0]).getDocumentBase(), htmls[0]);
            path = Utilities.replaceString(path, " ", "%20");
            p.setProperty("client.urlPart", path);
            dst = PROFILE_J2EE_TARGET;
          } else if (profilingJava) {
            Method findJavaSources = webapCls.getDeclaredMethod("findJavaSources", new Class[]{Lookup.class});
            findJavaSources.setAccessible(true);
            FileObject[] files = (FileObject[]) findJavaSources.invoke(webap, new Object[]{context});
            if (files == null || files.length == 0) {
              showError("Not .java file specified");
              return;
            }

            FileObject file = files[0];


            Method hasMainMethod = webapCls.getDeclaredMethod("hasMainMethod", new Class[]{FileObject.class});
            hasMainMethod.setAccessible(true);
            // A Java file is launched only when the provider reports a main method in it.
            if (!((Boolean) hasMainMethod.invoke(webap, new Object[]{file})).booleanValue()) {
              showError("Selected .java file has no \"main\" method");
              return;
            }

            // The provider's private "project" field supplies the web project object for the
            // source-root lookups.
            Field projectField = webapCls.getDeclaredField("project");
            projectField.setAccessible(true);
            Object webPrj = projectField.get(webap);

            String path = null;

            try {
              // getSourceDirectory is tried first. If it isn't declared, the file's root is picked
              // by the provider's getRoot from the project's source roots.
              Method getSourceDirectory = webPrj.getClass().getDeclaredMethod("getSourceDirectory", new Class[]{});
              getSourceDirectory.setAccessible(true);
              FileObject dir = (FileObject) getSourceDirectory.invoke(webPrj, new Object[]{});
              path = FileUtil.getRelativePath(dir, file);
            } catch (NoSuchMethodException e1) {
              Method getRoot = webapCls.getDeclaredMethod("getRoot", new Class[]{FileObject[].class, FileObject.class});
              getRoot.setAccessible(true);

              Method getSourceRoots = webPrj.getClass().getDeclaredMethod("getSourceRoots", new Class[]{});
              getSourceRoots.setAccessible(true);
              Method getRoots = getSourceRoots.invoke(webPrj, new Object[]{}).getClass().getDeclaredMethod("getRoots", new Class[]{});
              getRoots.setAccessible(true);
              FileObject[] srcRoots = (FileObject[]) getRoots.invoke(getSourceRoots.invoke(webPrj, new Object[]{}), new Object[]{});

              FileObject root = (FileObject) getRoot.invoke(webap, new Object[]{srcRoots, file});
              path = FileUtil.getRelativePath(root, file);
            }


            // path is the file's path under its source root, such as "com/x/Main.java".
            setMainClassProperties(p, path);
            dst = "run-main";
          } else {
            showError("Profiling not supported");
            return;
          }
        }

        // Every web case runs exactly one target on the generated script with the collected
        // properties.
        FileObject script = project.getProjectDirectory().getFileObject(YJP_BUILD_XML_FILE);
        ActionUtils.runTarget(script, new String[]{dst}, p);
      } catch (Exception ex) {
        throw new RuntimeException(ex);
      }
    }
  }

  /**
   * Shows a modal error message whose only button is OK.
   */
  private static void showError(String message) {
    Object[] options = new Object[]{NotifyDescriptor.OK_OPTION};
    NotifyDescriptor descriptor = new NotifyDescriptor(message, ProfilerEnv.ERROR_TITLE, NotifyDescriptor.DEFAULT_OPTION, NotifyDescriptor.ERROR_MESSAGE, options, null);
    DialogDisplayer.getDefault().notify(descriptor);
  }

  /**
   * Converts a source path to both the javac include and the class to run. For example,
   * "com\x\Main.java" gives javac.includes "com/x/Main.java" and run.class "com.x.Main". A path
   * without ".java" keeps its full name.
   */
  private static void setMainClassProperties(Properties p, String path) {
    path = path.replace('\\', '/');
    p.setProperty("javac.includes", path);
    if (path.endsWith(".java")) {
      path = path.substring(0, path.length() - 5);
    }
    p.setProperty("run.class", path.replace('/', '.'));
  }

  /**
   * Reads build.xml from the project directory and always saves a changed copy as yjp-build.xml.
   * When hasJ2EEProfilingTarget is false, it also copies nbproject/build-impl.xml with the agent
   * path inserted. Parse and save failures propagate to profile(), which shows them.
   */
  private static void writeBuildFiles(Project project, boolean hasJ2EEProfilingTarget) throws Exception {
    DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

    FileObject dir = project.getProjectDirectory();

    Document script = builder.parse(dir.getFileObject(BUILD_XML_FILE).getInputStream());

    NodeList importNodes = script.getElementsByTagName("import");

    for (int i = 0; i < importNodes.getLength(); i++) {
      Element importNode = (Element) importNodes.item(i);
      String file = ElementIterator.requireAttribute(importNode, "file");
      // Only an import of exactly "nbproject/build-impl.xml" is redirected, and only without the
      // J2EE target. In J2EE mode the original build-impl stays imported.
      if (BUILD_IMPL_XML_FILE.equals(file) && !hasJ2EEProfilingTarget) {
        Attr attr = importNode.getAttributeNode("file");
        attr.setValue(YJP_BUILD_IMPL_XML_FILE);
      }
    }

    if (hasJ2EEProfilingTarget) {
      // Builds <target name="yjp-profile-j2ee"><profileserver><startserver><antcall
      // target="run"/><delete file="yjp-build.xml" .../></startserver></profileserver></target>.
      Element profileTarget = script.createElement("target");
      profileTarget.setAttribute("name", PROFILE_J2EE_TARGET);
      profileTarget.setAttribute("description", "Profile J2EE server");
      Element profileServerTask = script.createElement("profileserver");
      Element startServerTask = script.createElement("startserver");
      Element runTarget = script.createElement("antcall");
      runTarget.setAttribute("target", "run");
      startServerTask.appendChild(runTarget);
      startServerTask.appendChild(createDeleteElement(script, YJP_BUILD_XML_FILE));
      profileServerTask.appendChild(startServerTask);
      profileTarget.appendChild(profileServerTask);

      NodeList mainNodes = script.getElementsByTagName("project");
      // With zero or several <project> elements nothing is saved, and the caller shows the error.
      if (mainNodes.getLength() != 1) {
        throw new Exception("Invalid " + BUILD_XML_FILE + " file");
      }
      // The target is appended as the last child of the single <project> element.
      mainNodes.item(0).appendChild(profileTarget);
    }

    // Any existing yjp-build.xml is overwritten.
    saveBuildFile(script, YJP_BUILD_XML_FILE, project);

    if (!hasJ2EEProfilingTarget) {
      Document buildImplScript = builder.parse(dir.getFileObject(BUILD_IMPL_XML_FILE).getInputStream());
      NodeList targets = buildImplScript.getElementsByTagName("target");

      AlveRoProfilerSettings2 s = SharedClassObject.findObject(AlveRoProfilerSettings2.class, true);
      // The same agent path as in the module branch. findObject with true creates the settings
      // instance if none exists yet.
      String jvmargs = AgentPathBuilder.create(new AgentOptions(s.getExternalizedOptions()), ProjectUtils2.getProjectDisplayName(project), AgentPathBuilder.LaunchMode.plainPath);

      for (int i = 0; i < targets.getLength(); i++) {
        Element target = (Element) targets.item(i);
        String targetName = ElementIterator.requireAttribute(target, "name");

        // Only these two macro targets are changed; all other targets are copied unchanged.
        if ("-init-macrodef-java".equals(targetName)) {
          NodeList jvmArgs = target.getElementsByTagName("jvmarg");
          // Only the first jvmarg that has a line attribute gets the agent path in front. For
          // example, "-Xmx512m" becomes "<agent> -Xmx512m". If none has one, nothing is prefixed.
          for (int k = 0; k < jvmArgs.getLength(); k++) {
            Element jvmArg = (Element) jvmArgs.item(k);
            Attr line = jvmArg.getAttributeNode("line");
            if (line != null) {
              line.setValue(jvmargs + ' ' + line.getValue());
              break;
            }
          }

          Element seq = (Element) target.getElementsByTagName("sequential").item(0);
          appendDeleteTasks(seq, buildImplScript);
        } else if ("-init-macrodef-junit".equals(targetName)) {
          // The JUnit macro gets a new jvmarg child on its first junit element, holding only the
          // agent path.
          Element junit = (Element) target.getElementsByTagName("junit").item(0);
          Element jvmArg = buildImplScript.createElement("jvmarg");
          jvmArg.setAttribute("line", jvmargs);
          junit.appendChild(jvmArg);

          Element seq = (Element) target.getElementsByTagName("sequential").item(0);
          appendDeleteTasks(seq, buildImplScript);
        }
      }

      saveBuildFile(buildImplScript, YJP_BUILD_IMPL_XML_FILE, project);
    }
  }

  /**
   * Adds, after the existing steps of the macro's sequential block, deletes for both generated
   * files.
   */
  private static void appendDeleteTasks(Element seqElement, Document document) {
    seqElement.appendChild(createDeleteElement(document, YJP_BUILD_XML_FILE));
    seqElement.appendChild(createDeleteElement(document, YJP_BUILD_IMPL_XML_FILE));
  }

  /**
   * In Ant's delete task, quiet suppresses failure when the file is already gone, and deleteonexit
   * defers removal to JVM exit if it can't be deleted at once.
   */
  private static Element createDeleteElement(Document document, String file) {
    Element deleteElement = document.createElement("delete");
    deleteElement.setAttribute("file", file);
    deleteElement.setAttribute("quiet", "true");
    deleteElement.setAttribute("verbose", "false");
    deleteElement.setAttribute("deleteonexit", "true");
    return deleteElement;
  }

  /**
   * Creates the file if it is missing and writes it under a FileLock. The lock is released in the
   * finally block even when writing throws.
   */
  private static void saveBuildFile(Document script, String fileName, Project project) throws Exception {
    FileObject x = project.getProjectDirectory().getFileObject(fileName);
    if (x == null) {
      x = FileUtil.createData(project.getProjectDirectory(), fileName);
    }

    FileLock lock = x.lock();
    try {
      OutputStream os = new BufferedOutputStream(x.getOutputStream(lock));
      writeXml(script, os);
      os.close();
    } finally {
      lock.releaseLock();
    }
  }

  /**
   * Serializes the document indented. Transformer errors are rethrown unchecked.
   */
  private static void writeXml(Document doc, OutputStream out) {
    try {
      DOMSource source = new DOMSource(doc);
      StreamResult result = new StreamResult(out);
      TransformerFactory tFactory = TransformerFactory.newInstance();
      Transformer transformer = tFactory.newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.transform(source, result);
    } catch (TransformerException e) {
      throw new RuntimeException(e);
    }
  }
}
