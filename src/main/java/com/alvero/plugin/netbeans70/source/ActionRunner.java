package com.alvero.plugin.netbeans70.source;

import com.alvero.ideplugin.AgentOptions;
import com.alvero.ideplugin.SettingsModel;
import com.alvero.ideplugin.JvmArchDetector;
import com.alvero.ideplugin.PluginServer;
import com.alvero.ideplugin.ProfilerInstallCheck;
import com.alvero.ideplugin.UiStrings;
import com.alvero.plugin.netbeans70.maven.MavenRunner;
import com.alvero.plugin.netbeans70.settings.AlveRoProfilerSettings2;
import com.alvero.util.Strings;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import org.apache.tools.ant.module.api.support.ActionUtils;
import org.netbeans.api.java.classpath.ClassPath;
import org.netbeans.api.java.platform.JavaPlatform;
import org.netbeans.api.project.Project;
import org.netbeans.modules.j2ee.deployment.devmodules.spi.J2eeModuleProvider;
import org.netbeans.modules.web.api.webmodule.WebModule;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.util.Lookup;

/**
 * Runs a project action with the profiler agent: a Maven project through MavenRunner, a web project
 * on its server, another Ant-based project through its own build script, with the agent in front of
 * the project's run.jvmargs.
 */
public final class ActionRunner {

    public static void run(Project project, String command, Lookup context, DataObject dataObject) {
        // Maven projects are recognized by their implementation class name and skip the build.xml
        // lookup and the settings check below.
        if (project.getClass().getName().endsWith("NbMavenProjectImpl")) {
            // Only a single-file action passes a file; a project action passes null.
            MavenRunner.runAsync(project, dataObject != null ? dataObject.getPrimaryFile() : null);
            return;
        }
        // Every other project must have build.xml in its project directory; without one, a message
        // is shown and nothing runs.
        FileObject buildScript = project.getProjectDirectory().getFileObject("build.xml");
        if (buildScript == null) {
            showMessage("Unknown project type");
            return;
        }

        Map<String, String> properties = ProjectHelper.getProjectProperties(project);
        // The active platform's home is read from platforms.<name>.home, so platform.active=JDK_8
        // reads platforms.JDK_8.home.
        JavaPlatform platform = ProjectHelper.findPlatformByInstallPath(properties.get("platforms." + properties.get("platform.active") + ".home"));
        SettingsModel options = new SettingsModel(AlveRoProfilerSettings2.getExternalizedOptions());
        // On failure, prepareSettings has already shown the reason.
        if (!prepareSettings(options, platform)) {
            return;
        }
        // A J2eeModuleProvider in the lookup marks a web project, which goes to its server before
        // any agent string is built.
        if (project.getLookup().lookup(J2eeModuleProvider.class) != null) {
            runOnServer(buildScript, dataObject);
            return;
        }

        String agent = new AgentOptions(options, ProjectHelper.getProjectName(project), "").toAgentPathArg(AgentOptions.QuoteStyle.QUOTE_SPACES_ON_UNIX);
        // The agent comes first, followed by the project's own run.jvmargs.
        runTarget(buildScript, command, agent + " " + Strings.nullToEmpty(properties.get("run.jvmargs")), dataObject);
    }

    /**
     * Runs the target of the project's build script with these run.jvmargs; run-single gets the
     * file's class.
     */
    public static void runTarget(FileObject buildScript, String command, String jvmArgs, DataObject dataObject) {
        Properties antProperties = new Properties();
        antProperties.setProperty("run.jvmargs", jvmArgs);
        if (dataObject != null) {
            // run-single: the file's class, as the project's run-single target expects it
            FileObject file = dataObject.getPrimaryFile();
            ClassPath sourcePath = ClassPath.getClassPath(file, ClassPath.SOURCE);
            antProperties.setProperty("javac.includes", sourcePath.getResourceName(file));
            // For src/a/b/Foo.java under source root src, javac.includes is "a/b/Foo.java" and
            // run.class is "a.b.Foo".
            antProperties.setProperty("run.class", sourcePath.getResourceName(file, '.', false));
        }
        try {
            // The returned task is not kept, so this returns once the target is started and does
            // not report the build's outcome.
            ActionUtils.runTarget(buildScript, new String[]{command}, antProperties);
        } catch (IOException e) {
            showMessage("Cannot run " + command + ":\n" + e.getMessage());
        }
    }

    /**
     * A web project: a script importing its build script starts the server in profile mode
     * (<profileserver>, PatchedProfiler giving the agent options), then its run target deploys and
     * opens the project, or the page (client.urlPart) for a JSP or HTML file.
     */
    public static void runOnServer(FileObject buildScript, DataObject dataObject) {
        Properties antProperties = new Properties();
        if (dataObject != null) {
            FileObject page = dataObject.getPrimaryFile();
            // The page path is taken relative to the document base with a slash in front, so
            // web/pages/a.jsp under web gives "/pages/a.jsp".
            antProperties.setProperty("client.urlPart", "/" + FileUtil.getRelativePath(WebModule.getWebModule(page).getDocumentBase(), page));
        }
        try {
            // createData makes the file next to build.xml or returns the existing one; the stream
            // then overwrites its content on every run.
            FileObject script = FileUtil.createData(buildScript.getParent(), "yjp-build.xml");
            try (OutputStream out = script.getOutputStream()) {
                // The import makes the project's targets, including run, callable from this
                // script.
                out.write(("<project basedir=\".\"><import file=\"build.xml\"/><target name=\"yjp-profile-j2ee\"><profileserver/></target></project>").getBytes(StandardCharsets.UTF_8));
            }
            // The targets run in the given order: the server is started first, then run deploys
            // and opens.
            ActionUtils.runTarget(script, new String[]{"yjp-profile-j2ee", "run"}, antProperties);
        } catch (IOException e) {
            showMessage("Cannot run " + buildScript.getPath() + ":\n" + e.getMessage());
        }
    }

    /**
     * Checks the profiler installation and picks the agent for the platform's JVM; false, with the
     * reason shown, when the launch cannot go on.
     */
    public static boolean prepareSettings(SettingsModel options, JavaPlatform platform) {
        // The installation is checked before any detection; a non-null result is the text to show.
        String problem = ProfilerInstallCheck.diagnoseInstallation();
        if (problem != null) {
            showMessage(problem);
            return false;
        }
        // Without a platform, detection gets a null install path.
        JvmArchDetector.detect(options, platform != null ? ProjectHelper.getInstallPath(platform) : null);
        // An architecture that is still auto after detection means no agent could be chosen for
        // this JVM.
        if (options.architecture.isAuto()) {
            showMessage(UiStrings.JVM_DETECT_FAILED_MESSAGE);
            return false;
        }
        return true;
    }

    public static void showMessage(String message) {
        DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(message, NotifyDescriptor.ERROR_MESSAGE));
    }
}
