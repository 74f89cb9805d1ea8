/*
 * Runs the NetBeans 6 module's Profile Main Project on a Java project, a NetBeans module project
 * and a web project, and the context-menu profile action on a web project's class and pages. It
 * checks the ant command line, the options line the agent prints, and the cleanup of generated
 * build files. agentLine is also used by the NetBeans 6.5 test, and profileMainProjectOfEachKind
 * and removeCopies by the NetBeans 5 test.
 */
package com.alvero.plugin.netbeans6;

import com.alvero.ProfilerEnv;
import com.alvero.ide.IdeIntegrationConfig;
import com.alvero.ide.PluginServer;
import com.alvero.plugin.netbeans6.settings.AlveRoProfilerSettings2;
import com.alvero.plugin.netbeans70.IdeSession;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ide.Ide;

import static com.alvero.ide.AgentPathBuilder.quote;
import static org.junit.Assert.*;

public class ProfileTest {
    private static Ide ide;

    @BeforeClass
    public static void start() throws Exception {
        ide = Session.start();
        // startup=12 selects tracing, and agentLine expects tracing together with delay=7.
        AlveRoProfilerSettings2.getInstance().setExternalizedOptions("startup=12\nadditional-options2=delay=7\n");
    }

    /**
     * Deletes the module project's two generated build files once the class is done.
     */
    @AfterClass
    public static void removeCopies() {
        for (String copy : new String[] {"module/yjp-build.xml", "module/nbproject/yjp-build-impl.xml"}) {
            new File(IdeSession.project(copy)).delete();
        }
    }

    /** What the stand-in agent prints: the stored options (tracing, delay=7), the session and the IDE's port. */
    public static String agentLine(String project) {
        // Each path is passed through AgentPathBuilder.quote as the agent receives it, and the
        // entries must keep this exact order because the tests search for the whole line; the
        // launcher path comes from the saved integration config and the port from the running
        // server.
        return "STUB AGENT loaded: tracing,filters=" + quote(ProfilerEnv.filtersFile.getAbsolutePath())
                + ",walltimespec=" + quote(ProfilerEnv.wallTimeFile.getAbsolutePath()) + ",noj2ee,delay=7,sessionname=" + quote(project)
                + ",profileruipath=" + quote(IdeIntegrationConfig.loadConfig().getLauncherPath()) + ",ideport=" + PluginServer.getPort() + "\n";
    }

    /**
     * Opens the project and makes it the main project, then returns the output printed between the
     * mark and the line done.
     */
    private static String profileMain(Ide ide, String project, String done) throws Exception {
        ide.run("open " + IdeSession.project(project));
        ide.run("main " + IdeSession.project(project));
        int mark = IdeSession.mark();
        ide.run("invoke Profile Main Project");
        return IdeSession.await(mark, done);
    }

    @Test
    public void profileMainProjectRunsEachKindOfProjectWithTheAgent() throws Exception {
        profileMainProjectOfEachKind(ide);
    }

    /** Also NetBeans 5's Profile Main Project (008's launcher is 002's). */
    public static void profileMainProjectOfEachKind(Ide ide) throws Exception {
        String run = profileMain(ide, "hello", "[hello (run)]  BUILD SUCCESSFUL");
        assertTrue(run.contains("ant -f " + IdeSession.project("hello/yjp-build.xml") + " run\n"));
        assertTrue(run.contains(agentLine("hello")));
        assertTrue(run.contains("Hello, profiler"));
        // The generated implementation file is deleted during the run, and afterwards the copied
        // build file is gone too.
        assertTrue(run.contains("Deleting: " + IdeSession.project("hello/nbproject/yjp-build-impl.xml")));
        assertFalse(new File(IdeSession.project("hello/yjp-build.xml")).exists());

        run = profileMain(ide, "module", "[module (run)]  BUILD SUCCESSFUL");
        // For a module project the agent path reaches the launched IDE through run.args, with -J
        // and escaped quotes.
        assertTrue(run.contains("-Drun.args=-J\\\"-agentpath:"));
        // The agent line directly precedes the module's own output, so the agent loaded before the
        // module ran.
        assertTrue(run.contains(agentLine("module") + "[module (run)]  IDE with the module runs"));

        // the project's build script defines <profileserver>: the server starts, then the project is deployed
        run = profileMain(ide, "web", "[web (yjp-profile-j2ee)]  BUILD SUCCESSFUL");
        // A web project runs its j2ee profiling target instead of run.
        assertTrue(run.contains("ant -f " + IdeSession.project("web/yjp-build.xml") + " yjp-profile-j2ee\n"));
        // The server process prints the agent line under its own prefix, so the agent was loaded
        // into the server.
        assertTrue(run.contains("tomcat: STUB AGENT loaded: "));
        assertTrue(run.contains("[web (yjp-profile-j2ee)]  run:\n"));
        assertTrue(run.contains("Deleting: " + IdeSession.project("web/yjp-build.xml")));
    }

    /**
     * Runs the file's context-menu profile action and returns the output from the mark until done
     * appears.
     */
    private static String profileFile(String file, String done) throws Exception {
        int mark = IdeSession.mark();
        ide.run("context " + IdeSession.project(file) + " Profile with AlveRo");
        return IdeSession.await(mark, done);
    }

    @Test
    public void profileAFileOfAWebProject() throws Exception {
        ide.run("open " + IdeSession.project("web"));
        String run = profileFile("web/src/demo/Tool.java", "[web (run-main)]  BUILD SUCCESSFUL");
        // A class runs through run-main, with javac.includes and run.class taken from its path:
        // web/src/demo/Tool.java gives demo/Tool.java and demo.Tool.
        assertTrue(run.contains("-Djavac.includes=demo/Tool.java -Drun.class=demo.Tool run-main\n"));
        assertTrue(run.contains(agentLine("web") + "[web (run-main)]  Tool of the web project runs"));

        for (String page : new String[] {"index.jsp", "page.html"}) {
            run = profileFile("web/web/" + page, "[web (yjp-profile-j2ee)]  BUILD SUCCESSFUL");
            // A page is profiled by deploying the project with client.urlPart set to its path, for
            // example /index.jsp.
            assertTrue(run.contains("-Dclient.urlPart=/" + page + " yjp-profile-j2ee\n"));
            assertTrue(run.contains("[web (yjp-profile-j2ee)]  run:\n"));
        }
    }
}
