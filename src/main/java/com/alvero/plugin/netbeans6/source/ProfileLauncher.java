/*
 * Starts a profiled run of a NetBeans project through Ant. profile first checks the project kind,
 * the plugin server and the installation, showing an error dialog and returning on any failure.
 * patchBuildScripts then writes profiling copies of the project's build scripts into the project
 * directory. This step must finish before any runTarget call, because every run executes the
 * copied build file. The target names and properties for the run come from private methods of the
 * NetBeans action providers, reached by reflection, or from the settings-based agent options.
 */
package com.alvero.plugin.netbeans6.source;

import com.alvero.util.Assertions;
import com.alvero.util.ElementIterator;
import com.alvero.agent.AgentOptions;
import com.alvero.ide.AgentPathBuilder;
import com.alvero.ide.PluginServer;
import com.alvero.ide.ProfilerCheck;
import com.alvero.plugin.netbeans6.settings.AlveRoProfilerSettings2;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.tools.ant.module.api.support.ActionUtils;
import org.netbeans.api.project.Project;
import org.netbeans.modules.web.api.webmodule.RequestParametersQuery;
import org.netbeans.modules.web.api.webmodule.WebModule;
import org.netbeans.spi.project.AuxiliaryConfiguration;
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

public final class ProfileLauncher {
  private static final String BUILD_XML = "build.xml";
  private static final String BUILD_IMPL_XML = "nbproject/build-impl.xml";
  /**
   * Copy of build.xml written into the project directory and passed to every runTarget call.
   */
  private static final String YJP_BUILD_XML = "yjp-build.xml";
  private static final String YJP_BUILD_IMPL_XML = "nbproject/yjp-build-impl.xml";
  /**
   * Target that patchBuildScripts appends to the build copy for web runs; it is also the default
   * target for web projects.
   */
  private static final String YJP_PROFILE_J2EE_TARGET = "yjp-profile-j2ee";

  /**
   * Returns early after showing a dialog on every unsupported case. dobj is read only when
   * actionName is "run-single" and must then be non-null.
   */
  public static void profile(Project project, String actionName, Lookup context, DataObject dobj) {
    Assertions.requireNonNull(project);

    // The project kind is detected by the suffix of its class name, not by type.
    if (project.getClass().getName().endsWith("FreeformProject")) {
      showError("'Profile' action does not support free form " +
          "projects, because the necessary information cannot be retrieved automatically from " +
          "Ant scripts with arbitrary structure.\n\n" +
          "To profile, please manually edit project's Ant script, " +
          "patching the command line that launches the application.\n\n" +
          "Please read more in the AlveRo Java Profiler's Help, section " +
          "\"Enabling profiling manually\".");
      return;
    }

    if (!PluginServer.isStarted()) {
      showError(PluginServer.getError());
      return;
    }

    // A null result means the installation check passed; anything else is the message to show.
    String message = ProfilerCheck.checkInstallation();
    if (message != null) {
      showError(message);
      return;
    }

    Lookup l = project.getLookup();
    AuxiliaryConfiguration ac = l.lookup(AuxiliaryConfiguration.class);
    if (ac == null) {
      showError("Cannot get project configuration");
      return;
    }

    // The project kind comes from which configuration namespace is present, checking versions 1 to
    // 3. A project may match more than one kind, and the Java branch is taken first.
    boolean javaProject = ac.getConfigurationFragment("data", "http://www.netbeans.org/ns/j2se-project/1", true) != null ||
        ac.getConfigurationFragment("data", "http://www.netbeans.org/ns/j2se-project/2", true) != null ||
        ac.getConfigurationFragment("data", "http://www.netbeans.org/ns/j2se-project/3", true) != null;
    boolean webProject = ac.getConfigurationFragment("data", "http://www.netbeans.org/ns/web-project/1", true) != null ||
        ac.getConfigurationFragment("data", "http://www.netbeans.org/ns/web-project/2", true) != null ||
        ac.getConfigurationFragment("data", "http://www.netbeans.org/ns/web-project/3", true) != null;
    boolean netbeansModuleProject =
        ac.getConfigurationFragment("data", "http://www.netbeans.org/ns/nb-module-project/1", true) != null ||
        ac.getConfigurationFragment("data", "http://www.netbeans.org/ns/nb-module-project/2", true) != null ||
        ac.getConfigurationFragment("data", "http://www.netbeans.org/ns/nb-module-project/3", true) != null ||
        ac.getConfigurationFragment("data", "http://www.netbeans.org/ns/nb-module-suite-project/1", true) != null ||
        ac.getConfigurationFragment("data", "http://www.netbeans.org/ns/nb-module-suite-project/2", true) != null ||
        ac.getConfigurationFragment("data", "http://www.netbeans.org/ns/nb-module-suite-project/3", true) != null;

    boolean isSingleJava = false;
    boolean isSingleJsp = false;
    boolean isSingleHtml = false;

    // For any other action all three single-file flags stay false.
    boolean isSingle = actionName.equals("run-single");
    if (isSingle) {
      String dataObjectClassName = dobj.getClass().getName();
      isSingleHtml = dataObjectClassName.endsWith("HtmlDataObject");
      isSingleJsp = dataObjectClassName.endsWith("JspDataObject");
      isSingleJava = dataObjectClassName.endsWith("JavaDataObject") ||
          dataObjectClassName.endsWith("FormDataObject");
    }

    if (!webProject && !javaProject && !netbeansModuleProject) {
      showError("Unknown project type");
      return;
    }

    try {
      // For run-single, the j2ee target is added only for JSP or HTML files; otherwise only for
      // web projects. For example, run-single on a Java class in a web project passes false, so
      // build-impl is patched and its import is redirected instead.
      patchBuildScripts(project, isSingle ? (isSingleJsp || isSingleHtml) : webProject);
    } catch (Exception e) {
      e.printStackTrace();
      showError("Error creating build files for profiling:\n" + e.getMessage());
      return;
    }

    if (javaProject) {
      try {

        // The class is resolved without initializing it, through the class loader that defined the
        // project class.
        Object j2seActionProvider = l.lookup(Class.forName("org.netbeans.modules.java.j2seproject.J2SEActionProvider", 
            false, project.getClass().getClassLoader()));
        if (j2seActionProvider == null) {
          // The action provider can be nested inside a combined lookup; dig it out reflectively
          LookupChain es = new LookupChain();
          // Path followed: the lookup's baseLookup field, its allItems, that object's elementData
          // array, each element of it, each element's obj field, and finally only objects whose
          // class is exactly J2SEActionProvider.
          es.addFieldValue("baseLookup");
          es.addFieldValue("allItems");
          es.addFieldValue("elementData");
          es.addArrayElements();
          es.addFieldValue("obj");
          es.addMatchingClass("org.netbeans.modules.java.j2seproject.J2SEActionProvider");
          // Only the first match is used.
          Object[] actionProviders = es.collect(l);
          if (actionProviders.length > 0) {
            j2seActionProvider = actionProviders[0];
          }
        }
        // getDeclaredMethod looks only on the provider's runtime class, with this exact parameter
        // list.
        Method m = j2seActionProvider.getClass().getDeclaredMethod("getTargetNames", String.class, Lookup.class, Properties.class);
        m.setAccessible(true);
        Properties properties = new Properties();
        // Dashes become dots, so "run-single" is passed as "run.single". The provider fills
        // properties as a side effect while returning the target names.
        String[] targetNames = (String[]) m.invoke(j2seActionProvider, actionName.replace('-', '.'), context, properties);
        // A null target list means nothing is run. Empty arrays and empty property sets are passed
        // on as null.
        if (targetNames != null) {
          if (targetNames.length == 0) targetNames = null;
          if (properties.keySet().size() == 0) properties = null;
          ActionUtils.runTarget(project.getProjectDirectory().getFileObject(YJP_BUILD_XML), targetNames, properties);
        }
        // Returning here means the web branch is never reached for a project that is also detected
        // as a web project.
        return;
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    } else if (netbeansModuleProject) {
      try {
        Properties p = new Properties();
        // Agent options come from the stored settings and the project display name. For an options
        // string X, run.args becomes -J"X".
        String vmOptions = AgentPathBuilder.create(new AgentOptions(AlveRoProfilerSettings2
          .getInstance().getExternalizedOptions()), ProjectUtils2.getProjectDisplayName(project), 
            AgentPathBuilder.LaunchMode.plainPath);
        p.put("run.args", "-J\"" + vmOptions + "\"");
        ActionUtils.runTarget(project.getProjectDirectory().getFileObject(YJP_BUILD_XML), new String[] {"run"},
                              p);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }

    if (webProject) {
      try {
        Properties p = new Properties();

        String targetName;

        // Whole-project web actions always go through the j2ee target in the patched build copy.
        if (!isSingle) {
          targetName = YJP_PROFILE_J2EE_TARGET;
        } else {
          // The provider class is also the owner of the private methods invoked below.
          Class WEB_ACTION_PROVIDER_CLASS = Class.forName("org.netbeans.modules.web.project.WebActionProvider", false, project.getClass().getClassLoader());
          Object webActionProvider = l.lookup(WEB_ACTION_PROVIDER_CLASS);
          Assertions.requireNonNull(webActionProvider);

          if (isSingleJsp) {
            try {
              Assertions.requireNonNull(dobj);
              // If the JSP data object declares getURL, its result is used. Only
              // NoSuchMethodException falls back to findJsps; other reflective failures reach the
              // outer catch.
              Method getUrlMethod = dobj.getClass().getDeclaredMethod("getURL");
              getUrlMethod.setAccessible(true);
              p.setProperty("client.urlPart", (String) getUrlMethod.invoke(dobj));
            } catch (NoSuchMethodException e) {
              Method u = WEB_ACTION_PROVIDER_CLASS.getDeclaredMethod("findJsps", Lookup.class);
              u.setAccessible(true);

              FileObject files[] = (FileObject[]) u.invoke(webActionProvider, context);
              if (files == null || files.length == 0) {
                showError("No .jsp files specified");
                return;
              }
              FileObject file = files[0];

              // Only the first selected JSP is used; its path and request parameters form the URL
              // part.
              p.setProperty("client.urlPart", RequestParametersQuery.getFileAndParameters(file));
            }

            targetName = YJP_PROFILE_J2EE_TARGET;
          } else if (isSingleHtml) {
            Method f = WEB_ACTION_PROVIDER_CLASS.getDeclaredMethod("findHtml", Lookup.class);
            f.setAccessible(true);
            FileObject files[] = (FileObject[]) f.invoke(webActionProvider, context);
            if (files == null || files.length == 0) {
              showError("No .html files specified");
              return;
            }
            FileObject file = files[0];

            WebModule w = WebModule.getWebModule(file);

            // Example: with document base web and file web/a b/index.html, the URL part becomes
            // "/a b/index.html" and then "/a%20b/index.html".
            p.setProperty("client.urlPart",
                Utilities.replaceString("/" + FileUtil.getRelativePath(w.getDocumentBase(), file), " ", "%20"));
            targetName = YJP_PROFILE_J2EE_TARGET;
          } else if (isSingleJava) {
            Method f = WEB_ACTION_PROVIDER_CLASS.getDeclaredMethod("findJavaSources", Lookup.class);
            f.setAccessible(true);
            // A Java class in a web project is run as a plain main class through the run-main
            // target.
            FileObject[] files = (FileObject[]) f.invoke(webActionProvider, context);
            if (files == null || files.length == 0) {
              showError("Not .java file specified");
              return;
            }
            FileObject file = files[0];
            Method hasMainMethodMethod = WEB_ACTION_PROVIDER_CLASS.getDeclaredMethod("hasMainMethod", FileObject.class);
            hasMainMethodMethod.setAccessible(true);
            boolean hasMainMethod = (Boolean) hasMainMethodMethod.invoke(webActionProvider, file);
            if (!hasMainMethod) {
              showError("Selected .java file has no \"main\" method");
              return;
            }

            // The provider's private project field gives access to the project's source
            // directories.
            Field projectField = WEB_ACTION_PROVIDER_CLASS.getDeclaredField("project");
            projectField.setAccessible(true);
            Object projectObj = projectField.get(webActionProvider);

            String root;
            try {
              // A project that declares getSourceDirectory is used first; otherwise getRoot picks
              // the source root that contains the file.
              Method getSourceDirectoryMethod = projectObj.getClass().getDeclaredMethod("getSourceDirectory");
              getSourceDirectoryMethod.setAccessible(true);
              FileObject sourceDirectory = (FileObject) getSourceDirectoryMethod.invoke(projectObj);
              root = FileUtil.getRelativePath(sourceDirectory, file);
            } catch (NoSuchMethodException e) {
              Method getRootMethod = WEB_ACTION_PROVIDER_CLASS.getDeclaredMethod("getRoot", FileObject[].class, FileObject.class);
              getRootMethod.setAccessible(true);
              Method getSourceDirsMethod = projectObj.getClass().getDeclaredMethod("getSourceRoots");
              getSourceDirsMethod.setAccessible(true);
              Object sourceRoots = getSourceDirsMethod.invoke(projectObj);
              Method getRootsMethod = sourceRoots.getClass().getDeclaredMethod("getRoots");
              getRootsMethod.setAccessible(true);
              Object sourceRootsRoots = getRootsMethod.invoke(getSourceDirsMethod.invoke(projectObj));
              FileObject sources = (FileObject) getRootMethod.invoke(webActionProvider, sourceRootsRoots, file);
              root = FileUtil.getRelativePath(sources, file);
            }
            // The path relative to the source root determines both javac.includes and run.class.
            setMainClass(p, root);
            targetName = "run-main";
          } else {
            showError("Profiling not supported");
            return;
          }
        }

        ActionUtils.runTarget(project.getProjectDirectory().getFileObject(YJP_BUILD_XML), new String[]
            {targetName}, p);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Shows a modal error dialog whose only button is OK.
   */
  private static void showError(String s) {
    DialogDisplayer.getDefault().notify(new NotifyDescriptor(s,
        "AlveRo Java Profiler 8.0.30 Plugin",
        NotifyDescriptor.DEFAULT_OPTION, NotifyDescriptor.ERROR_MESSAGE,
        new Object[]{NotifyDescriptor.OK_OPTION},
        null));
  }

  /**
   * Example: "com\foo\Main.java" sets javac.includes to "com/foo/Main.java" and run.class to
   * "com.foo.Main". A path without the .java suffix keeps its full name.
   */
  private static void setMainClass(Properties p, String d) {
    d = d.replace('\\', '/');
    p.setProperty("javac.includes", d);
    if (d.endsWith(".java"))
      d = d.substring(0, d.length() - 5);
    p.setProperty("run.class", d.replace('/', '.'));
  }

  /**
   * When addJ2eeTarget is set, a yjp-profile-j2ee target is appended to the copy of
   * build.xml and build-impl.xml is left untouched. Otherwise the import of build-impl.xml is
   * redirected and a patched build-impl copy is written.
   */
  private static void patchBuildScripts(Project project, boolean addJ2eeTarget) throws Exception {
    DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    
    FileObject dir = project.getProjectDirectory();
    // The original build.xml is only read; all changes go to the copies.
    Document buildXml = builder.parse(dir.getFileObject(BUILD_XML).getInputStream());
    NodeList imports = buildXml.getElementsByTagName("import");
    // Every import of nbproject/build-impl.xml is pointed at the patched copy, but only when no
    // j2ee target is added.
    for (int i = 0; i < imports.getLength(); i++) {
      Element importElement = (Element) imports.item(i);
      if (BUILD_IMPL_XML.equals(ElementIterator.requireAttribute(importElement, "file")) && !addJ2eeTarget) {
        importElement.getAttributeNode("file").setValue(YJP_BUILD_IMPL_XML);
      }
    }
    if (addJ2eeTarget) {
      // Create Ant task that starts J2EE server in profiling mode
      Element targetElement = buildXml.createElement("target");
      targetElement.setAttribute("name", YJP_PROFILE_J2EE_TARGET);
      targetElement.setAttribute("description", "Profile J2EE server");

      Element profileserver = buildXml.createElement("profileserver");
      Element startserver = buildXml.createElement("startserver");
      Element antcall = buildXml.createElement("antcall");
      antcall.setAttribute("target", "run");

      startserver.appendChild(antcall);
      startserver.appendChild(createDeleteElement(buildXml, YJP_BUILD_XML));

      profileserver.appendChild(startserver);

      targetElement.appendChild(profileserver);

      // getElementsByTagName matches at any depth, so nested project elements also count toward
      // the check.
      NodeList x = buildXml.getElementsByTagName("project");
      // If there is not exactly one project element, yjp-build.xml is not written and the caller
      // shows the error.
      if (x.getLength() != 1) {
        throw new Exception("Invalid " + BUILD_XML + " file");
      }
      Element projectXml = (Element) x.item(0);
      // The target is appended as the last child of the root project element.
      projectXml.appendChild(targetElement);
    }

    // The build copy is written in both modes and overwrites any earlier copy.
    writeXmlToProject(buildXml, YJP_BUILD_XML, project);

    if (!addJ2eeTarget) {
      /**
       * Patch the java and junit macrodef Ant tasks, so that Java applications
       * and JUnit tests are also started with the profiler agent.
       */
      Document buildImplXml = builder.parse(dir.getFileObject(BUILD_IMPL_XML).getInputStream());
      NodeList targets = buildImplXml.getElementsByTagName("target");
      // The agent options are computed once and reused for both macrodefs.
      AlveRoProfilerSettings2 profilerSettings = 
        SharedClassObject.findObject(AlveRoProfilerSettings2.class, true);
      String vmOptions = AgentPathBuilder.create(new AgentOptions(profilerSettings
        .getExternalizedOptions()), ProjectUtils2.getProjectDisplayName(project), 
          AgentPathBuilder.LaunchMode.plainPath);
      for (int i = 0; i < targets.getLength(); i++) {
        Element target = (Element) targets.item(i);
        String name = ElementIterator.requireAttribute(target, "name");
        if ("-init-macrodef-java".equals(name)) {
          // Only the first jvmarg and the first sequential in each matched target are changed.
          Element jvmarg = (Element) target.getElementsByTagName("jvmarg").item(0);
          Attr lineAttr = jvmarg.getAttributeNode("line");
          String line = lineAttr.getValue();
          line = vmOptions + ' ' + line; // put agent BEFORE everything else in JVM arguments
          lineAttr.setValue(line);
          Element sequential = (Element) target.getElementsByTagName("sequential").item(0);
          // Both copies get delete tasks after the macro's existing steps, so running the macro
          // also removes them.
          appendDeleteTasks(sequential, buildImplXml);
        } else if ("-init-macrodef-junit".equals(name)) {
          Element junit = (Element) target.getElementsByTagName("junit").item(0);
          Element jvmArg = buildImplXml.createElement("jvmarg");
          jvmArg.setAttribute("line", vmOptions);
          // The new jvmarg becomes the last child of the first junit element.
          junit.appendChild(jvmArg);
          Element sequential = (Element) target.getElementsByTagName("sequential").item(0);
          appendDeleteTasks(sequential, buildImplXml);
        }
      }

      writeXmlToProject(buildImplXml, YJP_BUILD_IMPL_XML, project);
    }
  }

  /**
   * Adds delete tasks for both the build copy and the build-impl copy, in that order.
   */
  private static void appendDeleteTasks(Element sequential, Document buildImplXml) {
    sequential.appendChild(createDeleteElement(buildImplXml, YJP_BUILD_XML));
    sequential.appendChild(createDeleteElement(buildImplXml, YJP_BUILD_IMPL_XML));
  }

  /**
   * Builds an Ant delete task that runs quietly and without verbose output.
   */
  private static Element createDeleteElement(Document xml, String file) {
    Element result = xml.createElement("delete");
    result.setAttribute("file", file);
    result.setAttribute("quiet", "true");
    result.setAttribute("verbose", "false");
    result.setAttribute("deleteonexit", "true");
    return result;
  }

  private static void writeXmlToProject(Document buildXml, String targetFile, Project project) throws Exception {
    // Reuses an existing copy or creates the file in the project directory.
    FileObject yjpBuilXmlFile = project.getProjectDirectory().getFileObject(targetFile);
    if (yjpBuilXmlFile == null) {
      yjpBuilXmlFile = FileUtil.createData(project.getProjectDirectory(), targetFile);
    }
    
    // The lock is held while writing and released in the finally block, even if writing fails.
    FileLock lock = yjpBuilXmlFile.lock();
    try {
      OutputStream outputStream = new BufferedOutputStream(yjpBuilXmlFile.getOutputStream(lock));
      writeXml(buildXml, outputStream);
      outputStream.close();
    } finally {
      lock.releaseLock();
    }
  }

  /**
   * Transformer errors are rethrown unchecked, so the caller shows them.
   */
  private static void writeXml(Document document, OutputStream out) {
    // A transformer created without a stylesheet copies the DOM to the stream unchanged.
    try {
      Source source = new DOMSource(document);
      Result result = new StreamResult(out);

      Transformer xformer;
      xformer = TransformerFactory.newInstance().newTransformer();
      xformer.transform(source, result);
    } catch (TransformerConfigurationException e) {
      throw new RuntimeException(e);
    } catch (TransformerException e) {
      throw new RuntimeException(e);
    }
  }
}
