/*
 * Checks the messages that stop a launch in the NetBeans 6 module, in an order a user can reach
 * them: no main project, a freeform project, an EAR project, an agent library that does not exist,
 * an agent with no launcher script two folders up, and no integration config. The project helper
 * and setMain are protected, and the NetBeans 5 test reuses them.
 */
package com.alvero.plugin.netbeans6.actions;

import com.alvero.ide.IdeIntegrationConfig;
import com.alvero.ide.PluginServer;
import com.alvero.plugin.netbeans6.Session;
import com.alvero.plugin.netbeans6.source.SourceLocator;
import com.alvero.plugin.netbeans70.IdeSession;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.ide.Ide;

public class ProfileErrorsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A project folder of that type, as the IDE's project types write nbproject/project.xml. */
    protected String project(String type, String namespace) throws Exception {
        // The folder is named after the last dotted part of the type, so
        // org.netbeans.modules.ant.freeform gives freeform; newFolder rejects a name that already
        // exists, so each type fits once per test.
        File dir = tmp.newFolder(type.substring(type.lastIndexOf('.') + 1));
        new File(dir, "nbproject").mkdir();
        Files.write(new File(dir, "nbproject/project.xml").toPath(), ("<project xmlns=\"http://www.netbeans.org/ns/project/1\"><type>" + type
                + "</type><configuration><data xmlns=\"" + namespace + "\"/></configuration></project>").getBytes("utf-8"));
        return dir.getPath();
    }

    protected static void setMain(Ide ide, String dir) {
        ide.run("open " + dir);
        ide.run("main " + dir);
    }

    @Test
    public void whatStopsALaunchIsShown() throws Exception {
        Ide ide = Session.start();
        int mark = IdeSession.mark();
        // perform(null) runs the action while no main project has been set.
        new MyActionPerformer().perform(null);
        IdeSession.await(mark, "dialog: The main project has not been set.");

        setMain(ide, project("org.netbeans.modules.ant.freeform", "http://www.netbeans.org/ns/freeform-project/1"));
        IdeSession.profile(ide, "'Profile' action does not support free form projects");
        setMain(ide, project("org.netbeans.modules.j2ee.earproject", "http://www.netbeans.org/ns/j2ee-earproject/2"));
        IdeSession.profile(ide, "Unknown project type");

        setMain(ide, IdeSession.project("hello"));
        // Saves a config that names a library file that was never created.
        new IdeIntegrationConfig(new File("target/stub-profiler/lib/gone.so").getAbsolutePath(), false).saveConfig();
        IdeSession.profile(ide, "\nProfiler agent library not found: " + new File("target/stub-profiler/lib/gone.so").getAbsolutePath());
        // an agent without the profiler's launcher two folders up
        File agent = new File(tmp.newFolder("lib"), "libstubagent.so");
        // The copy sits in a lib folder of the temp root, so the launcher is looked for two levels
        // above the file, in the temp root, where there is none.
        Files.copy(new File("target/stub-profiler/lib/libstubagent.so").toPath(), agent.toPath());
        new IdeIntegrationConfig(agent.getPath(), false).saveConfig();
        IdeSession.profile(ide, "Cannot launch Acme Tracer:\nProfiler executable " + new File(tmp.getRoot(), "yjp.sh").getCanonicalPath() + " not found.");

        // the IDE started before the profiler was installed
        IdeIntegrationConfig.configFile.delete();
        // Restarts the server with the module's SourceLocator after the config file is gone,
        // before the launch is tried.
        PluginServer.start(new SourceLocator());
        IdeSession.profile(ide, "No valid Acme Tracer plugin configuration settings are found.");
    }
}
