/*
 * Creates profiling copies of a NetBeans project's Ant build scripts and runs a target from them,
 * so the project starts with the profiler agent attached. profile rejects projects it cannot
 * handle and works out the project kind and which file is run. It calls generateBuildFiles to
 * write yjp-build.xml, and for non-web runs also yjp-build-impl.xml, then runs the chosen target
 * from yjp-build.xml through ActionUtils. Target names, URLs and source roots come from the IDE's
 * own action providers, reached by reflection. The generated scripts carry Ant delete tasks that
 * remove the generated files once the build has used them.
 */
package com.alvero.plugin.netbeans5.build;

import com.alvero.util.ElementIterator;
import com.alvero.util.Assertions;
import com.alvero.agent.AgentOptions;
import com.alvero.ide.AgentPathBuilder;
import com.alvero.ide.AgentPathBuilder.LaunchMode;
import com.alvero.ide.ProfilerCheck;
import com.alvero.ide.PluginServer;
import com.alvero.plugin.netbeans6.settings.AlveRoProfilerSettings2;
import com.alvero.plugin.netbeans6.source.ProjectUtils2;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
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

final public class ProfileLauncher {
    private static final String BUILD_XML_FILE = "build.xml";
    private static final String BUILD_IMPL_XML_FILE = "nbproject/build-impl.xml";
    /**
     * Generated copy of build.xml, written into the project directory. Every target that profile
     * runs is taken from this file.
     */
    private static final String PROFILE_BUILD_XML_FILE = "yjp-build.xml";
    /**
     * Generated copy of build-impl.xml that holds the agent JVM arguments. It is only written for
     * non-web runs, and the rewritten import in yjp-build.xml points to it.
     */
    private static final String PROFILE_BUILD_IMPL_XML_FILE = "nbproject/yjp-build-impl.xml";
    /**
     * Target that generateBuildFiles appends to yjp-build.xml for web runs; it wraps the normal
     * "run" target in a profileserver/startserver block.
     */
    private static final String PROFILE_J2EE_TARGET = "yjp-profile-j2ee";

    /**
     * Checks the preconditions one by one, stopping with an error dialog at the first that fails.
     * It sorts the project as Java SE, web or NetBeans module by the namespaces of its
     * configuration fragments. After writing the build files it starts the matching Ant target.
     * Reflection failures in the launch branches are rethrown as RuntimeException, while failures
     * while writing the build files only show a dialog. When command is "run-single", primaryFile
     * must be non-null, because its class name is read.
     */
    public static void profile(final Project project, final String command, final Lookup selectedFiles,
        final DataObject primaryFile) {
        Assertions.requireNonNull(project);

        // Freeform projects are recognised by class-name suffix, since their Ant scripts follow no
        // fixed structure that could be patched.
        if (project.getClass().getName().endsWith("FreeformProject")) {
            showMessage("'Profile' action does not support free form projects, because the necessary information cannot be retrieved automatically" +
                " from Ant scripts with arbitrary structure.\n" +
                "\n" +
                "To profile, please manually edit project's Ant script, patching the command line that launches the application.\n" +
                "\n" +
                "Please read more in the Contoso Java Profiler's Help, section \"Enabling profiling manually\".");
            return;
        }

        if (!PluginServer.isStarted()) {
            showMessage(PluginServer.getError());
            return;
        }

        // A non-null result is the text of an installation problem and is shown as is.
        String errorMessage = ProfilerCheck.checkInstallation();
        if (errorMessage != null) {
            showMessage(errorMessage);
            return;
        }

        Lookup lookup = project.getLookup();

        AuxiliaryConfiguration ac = lookup.lookup(AuxiliaryConfiguration.class);
        if (ac == null) {
            showMessage("Cannot get project configuration");
            return;
        }
        // Each project kind is probed in namespace versions 1 to 3 of its shared configuration
        // fragment. A non-null fragment in any of them marks the kind.
        boolean isJavaProject = ac.getConfigurationFragment("data", "http://www.netbeans.org/ns/j2se-project/1", true) != null ||
            ac.getConfigurationFragment("data", "http://www.netbeans.org/ns/j2se-project/2", true) != null ||
            ac.getConfigurationFragment("data", "http://www.netbeans.org/ns/j2se-project/3", true) != null;

        boolean isWebProject = ac.getConfigurationFragment("data", "http://www.netbeans.org/ns/web-project/1", true) != null ||
            ac.getConfigurationFragment("data", "http://www.netbeans.org/ns/web-project/2", true) != null ||
            ac.getConfigurationFragment("data", "http://www.netbeans.org/ns/web-project/3", true) != null;

        boolean isModuleProject =
            ac.getConfigurationFragment("data", "http://www.netbeans.org/ns/nb-module-project/1", true) != null ||
            ac.getConfigurationFragment("data", "http://www.netbeans.org/ns/nb-module-project/2", true) != null ||
            ac.getConfigurationFragment("data", "http://www.netbeans.org/ns/nb-module-project/3", true) != null ||
            ac.getConfigurationFragment("data", "http://www.netbeans.org/ns/nb-module-suite-project/1", true) != null ||
            ac.getConfigurationFragment("data", "http://www.netbeans.org/ns/nb-module-suite-project/2", true) != null ||
            ac.getConfigurationFragment("data", "http://www.netbeans.org/ns/nb-module-suite-project/3", true) != null;

        boolean isRunSingle = command.equals("run-single");
        boolean isRunSingleJsp = false;
        boolean isRunSingleHtml = false;
        boolean isRunSingleJava = false;

        // The file kind is taken from the suffix of the data object's class name. "FormDataObject"
        // counts as Java because GUI forms are backed by a .java source.
        if (isRunSingle) {
            String primaryFileClass = primaryFile.getClass().getName();
            isRunSingleHtml = primaryFileClass.endsWith("HtmlDataObject");
            isRunSingleJsp = primaryFileClass.endsWith("JspDataObject");
            isRunSingleJava = primaryFileClass.endsWith("JavaDataObject") || primaryFileClass.endsWith("FormDataObject");
        }

        // Projects matching none of the known namespaces stop here, before any file is written.
        if (!isWebProject && !isJavaProject && !isModuleProject) {
            showMessage("Unknown project type");
            return;
        }

        try {
            // The web-style script (profiled server target, unmodified build-impl.xml) is used for
            // a single JSP or HTML file, or for a whole web project. A single Java file in a web
            // project therefore gets the build-impl rewrite instead.
            generateBuildFiles(project, isRunSingle? (isRunSingleJsp || isRunSingleHtml) : isWebProject);
        } catch (Exception e) {
            e.printStackTrace();
            showMessage("Error creating build files for profiling:\n" + e.getMessage());
            return;
        }

        if (isJavaProject) {
            try {
                // The provider class is loaded through the project's own class loader, with
                // initialization off, because it is not visible from this module.
                Object javaSEActionProvider =
                    lookup.lookup(Class.forName("org.netbeans.modules.java.j2seproject.J2SEActionProvider", false, project.getClass().getClassLoader()));

                Method getTargetNames = javaSEActionProvider.getClass().getDeclaredMethod("getTargetNames", String.class, Lookup.class, Properties.class);
                getTargetNames.setAccessible(true);

                Properties props = new Properties();
                // The IDE command id has dashes while the provider expects dots, so "run-single"
                // becomes "run.single". The provider fills props with the properties the target
                // needs.
                String[] targetNames = (String[]) getTargetNames.invoke(javaSEActionProvider, command.replace('-', '.'), selectedFiles, props);
                if (targetNames != null) {
                    // An empty target array and empty properties are passed to runTarget as null.
                    // A null result from the provider means no target is run at all.
                    if (targetNames.length == 0) {
                        targetNames = null;
                    }
                    if (props.keySet().size() == 0) {
                        props = null;
                    }
                    ActionUtils.runTarget(project.getProjectDirectory().getFileObject(PROFILE_BUILD_XML_FILE), targetNames, props);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return;
        }

        if (isModuleProject) {
            try {
                Properties props = new Properties();
                // Module projects get no build-impl rewrite. Instead the agent path is passed
                // through run.args, wrapped in -J"..." so the launched IDE forwards it to its JVM.
                String parameters = AgentPathBuilder.create(new AgentOptions(
                        AlveRoProfilerSettings2.getInstance().getExternalizedOptions()),
                        ProjectUtils2.getProjectDisplayName(project), LaunchMode.plainPath);

                props.put("run.args", "-J\"" + parameters + "\"");
                ActionUtils.runTarget(project.getProjectDirectory().getFileObject(PROFILE_BUILD_XML_FILE), new String[] { "run" }, props);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        // This branch is also reached after the module branch, because that branch does not
        // return.
        if (isWebProject) {
            try {
                Properties props = new Properties();
                String targetToRun;
                // A whole-project web run always uses the appended server-profiling target.
                if (!isRunSingle) {
                    targetToRun = PROFILE_J2EE_TARGET;
                } else {
                    Class webActionProviderClass = Class.forName("org.netbeans.modules.web.project.WebActionProvider", false, project.getClass().getClassLoader());
                    Object webActionProvider = lookup.lookup(webActionProviderClass);
                    Assertions.requireNonNull(webActionProvider);

                    if (isRunSingleJsp) {
                        try {
                            Assertions.requireNonNull(primaryFile);
                            // The JSP data object's own getURL is tried first. If the method does
                            // not exist, the URL part is rebuilt from the first JSP the provider
                            // finds among the selected files.
                            Method getURL = primaryFile.getClass().getDeclaredMethod("getURL");
                            getURL.setAccessible(true);
                            props.setProperty("client.urlPart", (String) getURL.invoke(primaryFile));
                        } catch (NoSuchMethodException e) {
                            Method findJsps = webActionProviderClass.getDeclaredMethod("findJsps", Lookup.class);
                            findJsps.setAccessible(true);
                            FileObject[] jsps = (FileObject[]) findJsps.invoke(webActionProvider, selectedFiles);
                            if (jsps == null || jsps.length == 0) {
                                showMessage("No .jsp files specified");
                                return;
                            }
                            // Only the first JSP is used when several are selected.
                            props.setProperty("client.urlPart", RequestParametersQuery.getFileAndParameters(jsps[0]));
                        }
                        targetToRun = PROFILE_J2EE_TARGET;
                    } else if (isRunSingleHtml) {
                        Method findHtml = webActionProviderClass.getDeclaredMethod("findHtml", Lookup.class);
                        findHtml.setAccessible(true);
                        FileObject[] htmls = (FileObject[]) findHtml.invoke(webActionProvider, selectedFiles);
                        if (htmls == null || htmls.length == 0) {
                            showMessage("No .html files specified");
                            return;
                        }
                        // The URL part is the file's path relative to the web module's document
                        // base, with a leading slash and spaces turned into %20. For example,
                        // web/pages/my page.html under document base web becomes
                        // "/pages/my%20page.html".
                        props.setProperty("client.urlPart", Utilities.replaceString("/" + FileUtil.getRelativePath(WebModule.getWebModule(htmls[0]).getDocumentBase(), htmls[0]), " ", "%20"));
                        targetToRun = PROFILE_J2EE_TARGET;
                    } else {
                        // Only JSP, HTML and Java files can be run singly in a web project; any
                        // other file kind stops here.
                        if (!isRunSingleJava) {
                            showMessage("Profiling not supported");
                            return;
                        }

                        Method findJavaSources = webActionProviderClass.getDeclaredMethod("findJavaSources", Lookup.class);
                        findJavaSources.setAccessible(true);
                        FileObject[] javaFiles = (FileObject[]) findJavaSources.invoke(webActionProvider, selectedFiles);
                        if (javaFiles == null || javaFiles.length == 0) {
                            showMessage("Not .java file specified");
                            return;
                        }
                        FileObject javaFile = javaFiles[0];
                        Method hasMainMethod = webActionProviderClass.getDeclaredMethod("hasMainMethod", FileObject.class);
                        hasMainMethod.setAccessible(true);
                        // A Java file is only launched singly when the provider reports a main
                        // method.
                        if (!((Boolean) hasMainMethod.invoke(webActionProvider, javaFile)).booleanValue()) {
                            showMessage("Selected .java file has no \"main\" method");
                            return;
                        }

                        // The provider's private "project" field gives the project object whose
                        // source directory or source roots locate the class.
                        Field projectField = webActionProviderClass.getDeclaredField("project");
                        projectField.setAccessible(true);
                        Object antProject = projectField.get(webActionProvider);
                        try {
                            Method getSourceDirectory = antProject.getClass().getDeclaredMethod("getSourceDirectory");
                            getSourceDirectory.setAccessible(true);
                            // The class name is derived from the file's path relative to the
                            // single source directory.
                            setMainClassProperties(props, FileUtil.getRelativePath((FileObject) getSourceDirectory.invoke(antProject), javaFile));
                        } catch (NoSuchMethodException e) {
                            // no single source directory: resolve the source root containing the file
                            Method getRoot = webActionProviderClass.getDeclaredMethod("getRoot", FileObject[].class, FileObject.class);
                            getRoot.setAccessible(true);
                            Method getSourceRoots = antProject.getClass().getDeclaredMethod("getSourceRoots");
                            getSourceRoots.setAccessible(true);
                            Method getRoots = getSourceRoots.invoke(antProject).getClass().getDeclaredMethod("getRoots");
                            getRoots.setAccessible(true);
                            // getRoot picks, from all source roots, the one that contains
                            // javaFile, and the class path is made relative to that root.
                            setMainClassProperties(props, FileUtil.getRelativePath((FileObject) getRoot.invoke(webActionProvider, getRoots.invoke(getSourceRoots.invoke(antProject)), javaFile), javaFile));
                        }
                        // A single Java class is run with the plain "run-main" target, fed by
                        // javac.includes and run.class.
                        targetToRun = "run-main";
                    }
                }
                // All web cases end here with one target and the collected properties.
                ActionUtils.runTarget(project.getProjectDirectory().getFileObject(PROFILE_BUILD_XML_FILE), new String[] { targetToRun }, props);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return;
        }

    }

    /**
     * Shows every user-facing message as a modal error dialog with a single OK button.
     */
    private static void showMessage(final String message) {
        DialogDisplayer.getDefault().notify(new NotifyDescriptor(
            message, "Contoso Java Profiler 8.0.30 Plugin", NotifyDescriptor.DEFAULT_OPTION, NotifyDescriptor.ERROR_MESSAGE,
            new Object[] { NotifyDescriptor.OK_OPTION }, null));
    }

    /**
     * Sets javac.includes to the slash-normalised path and run.class to the dotted class name. For
     * example, "com\foo\Main.java" gives javac.includes "com/foo/Main.java" and run.class
     * "com.foo.Main". A path without ".java" is only dot-converted. The substring uses
     * relativeSrc's length, which matches because replace keeps the length.
     */
    private static void setMainClassProperties(final Properties props, final String relativeSrc) {
        final String javacIncludes = relativeSrc.replace('\\', '/');

        props.setProperty("javac.includes", javacIncludes);
        String runClass = javacIncludes;
        if (javacIncludes.endsWith(".java")) {
            runClass = javacIncludes.substring(0, relativeSrc.length() - 5);
        }
        runClass = runClass.replace('/', '.');
        props.setProperty("run.class", runClass);
    }

    /**
     * Always rewrites yjp-build.xml from the current build.xml, so both generated files reflect
     * the project at call time. For non-web runs it then rewrites yjp-build-impl.xml from
     * build-impl.xml. The agent parameters are placed in the java and junit macros.
     */
    private static void generateBuildFiles(final Project project, final boolean isWeb) throws Exception {
        final DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

        final FileObject projectFO = project.getProjectDirectory();
        final Document buildDoc = documentBuilder.parse(projectFO.getFileObject(BUILD_XML_FILE).getInputStream());

        // In non-web mode every import of the normal build-impl.xml is redirected to the profiling
        // copy. Each import must carry a "file" attribute or requireAttribute rejects it.
        final NodeList imports = buildDoc.getElementsByTagName("import");
        for (int i = 0, length = imports.getLength(); i < length; i++) {
            final Element imp = (Element) imports.item(i);
            if (BUILD_IMPL_XML_FILE.equals(ElementIterator.requireAttribute(imp, "file")) && !isWeb) {
                final Attr file = imp.getAttributeNode("file");
                file.setValue(PROFILE_BUILD_IMPL_XML_FILE);
            }
        }

        // In web mode build-impl.xml stays untouched. The server is started profiled by calling
        // "run" inside startserver, and yjp-build.xml is then deleted.
        if (isWeb) {
            final Element targetRoot = buildDoc.createElement("target");
            targetRoot.setAttribute("name", PROFILE_J2EE_TARGET);
            targetRoot.setAttribute("description", "Profile J2EE server");
            final Element profileServer = buildDoc.createElement("profileserver");
            final Element startServer = buildDoc.createElement("startserver");
            final Element antCall = buildDoc.createElement("antcall");
            antCall.setAttribute("target", "run");
            startServer.appendChild(antCall);
            startServer.appendChild(createDeleteTask(buildDoc, PROFILE_BUILD_XML_FILE));
            profileServer.appendChild(startServer);
            targetRoot.appendChild(profileServer);

            final NodeList projects = buildDoc.getElementsByTagName("project");
            // The new target is only added when there is exactly one project element, since it
            // must go under the script's root.
            if (projects.getLength() != 1) {
                throw new Exception("Invalid " + BUILD_XML_FILE + " file");
            }

            projects.item(0).appendChild(targetRoot);
        }
        saveBuildFile(buildDoc, PROFILE_BUILD_XML_FILE, project);

        if (!isWeb) {
            final Document modifiedBuildImplDoc = documentBuilder.parse(projectFO.getFileObject(BUILD_IMPL_XML_FILE).getInputStream());

            final NodeList targets = modifiedBuildImplDoc.getElementsByTagName("target");
            // The settings singleton is created if needed (second argument true), so the
            // externalised agent options are always available here.
            final AlveRoProfilerSettings2 ps = SharedClassObject.findObject(AlveRoProfilerSettings2.class, true);
            final String parameters = AgentPathBuilder.create(
                    new AgentOptions(ps.getExternalizedOptions()),
                    ProjectUtils2.getProjectDisplayName(project), LaunchMode.plainPath);

            for (int i = 0, length = targets.getLength(); i < length; i++) {
                final Element target = (Element) targets.item(i);

                final String name = ElementIterator.requireAttribute(target, "name");

                // The agent parameters go before the existing jvmarg line, so user JVM arguments
                // come after them. Only the first jvmarg and first sequential in the target are
                // changed.
                if ("-init-macrodef-java".equals(name)) {
                    final Element element = (Element) target.getElementsByTagName("jvmarg").item(0);
                    final Attr line = element.getAttributeNode("line");
                    final String value = line.getValue();

                    line.setValue(parameters + ' ' + value);

                    addDeleteTasks((Element) target.getElementsByTagName("sequential").item(0), modifiedBuildImplDoc);
                    continue;
                }
                // JUnit runs get a separate jvmarg element carrying the same agent parameters,
                // appended to the first junit element.
                if ("-init-macrodef-junit".equals(name)) {
                    final Element junit = (Element) target.getElementsByTagName("junit").item(0);
                    final Element jvmArg = modifiedBuildImplDoc.createElement("jvmarg");
                    jvmArg.setAttribute("line", parameters);
                    junit.appendChild(jvmArg);

                    addDeleteTasks((Element) target.getElementsByTagName("sequential").item(0), modifiedBuildImplDoc);
                    continue;
                }
            }

            saveBuildFile(modifiedBuildImplDoc, PROFILE_BUILD_IMPL_XML_FILE, project);
        }
    }

    /**
     * Both generated files are scheduled for deletion at the end of the macro body, so a profiled
     * run removes its own scripts.
     */
    private static void addDeleteTasks(final Element sequential, final Document doc) {
        final Element delete = createDeleteTask(doc, PROFILE_BUILD_XML_FILE);
        sequential.appendChild(delete);
        final Element delete2 = createDeleteTask(doc, PROFILE_BUILD_IMPL_XML_FILE);
        sequential.appendChild(delete2);
    }

    /**
     * Builds an Ant delete task with quiet on and verbose off, so a missing file is not reported.
     * deleteonexit is also enabled.
     */
    private static Element createDeleteTask(final Document doc, final String fileToDelete) {
        final Element delete = doc.createElement("delete");
        delete.setAttribute("file", fileToDelete);
        delete.setAttribute("quiet", "true");
        delete.setAttribute("verbose", "false");
        delete.setAttribute("deleteonexit", "true");
        return delete;
    }

    /**
     * Overwrites the file at path under the project directory, creating it (and any missing parent
     * folders) when absent. The lock is released in finally even when writing fails.
     */
    private static void saveBuildFile(final Document doc, final String path, final Project project) throws Exception {
        FileObject fo = project.getProjectDirectory().getFileObject(path);
        if (fo == null) {
            fo = FileUtil.createData(project.getProjectDirectory(), path);
        }

        final FileLock lock = fo.lock();
        try {
            final OutputStream out = new BufferedOutputStream(fo.getOutputStream(lock));
            writeXml(doc, out);
            out.close();
        } finally {
            lock.releaseLock();
        }
    }

    /**
     * Serializes with the default identity transformer. Transformer errors are rethrown unchecked.
     */
    private static void writeXml(final Document document, final OutputStream out) {
        try {
            final DOMSource source = new DOMSource(document);
            final StreamResult result = new StreamResult(out);
            // No output properties are set, so the result uses the transformer's default encoding
            // and indentation.
            final TransformerFactory transformerFactory = TransformerFactory.newInstance();
            final Transformer transformer = transformerFactory.newTransformer();
            transformer.transform(source, result);
        } catch (TransformerConfigurationException e) {
            throw new RuntimeException(e);
        } catch (TransformerException e) {
            throw new RuntimeException(e);
        }
    }

}
