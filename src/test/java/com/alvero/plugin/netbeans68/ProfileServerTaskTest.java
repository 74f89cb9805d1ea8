/*
 * Checks the 6.8 module's Ant task that starts a web project's server for profiling. The class
 * setup points the integration config at the stub agent library, stores agent options and opens
 * the web project. Each test picks a stub server, runs an Ant target, and waits for the agent's
 * load line and the deployment message in the output printed after a mark. The expected load line
 * combines the stored options with the wall-time file, session name, profiler UI path and the
 * plug-in server's port.
 */
package com.alvero.plugin.netbeans68;

import com.alvero.ProfilerEnv;
import com.alvero.ide.IdeIntegrationConfig;
import com.alvero.launcher.AgentPathBuilder;
import com.alvero.launcher.PluginServer;
import com.alvero.plugin.netbeans68.settings.AlveRoProfilerSettings2;
import com.alvero.plugin.netbeans70.IdeSession;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ide.Ide;

import static org.junit.Assert.*;

public class ProfileServerTaskTest {
    private static Ide ide;
    private static String web;

    @BeforeClass
    public static void start() throws Exception {
        ide = IdeSession.start("com/alvero/plugin/netbeans68/manifest.mf");
        ProfilerEnv.yjpDir.mkdirs();
        // The stub agent library configured here is the one whose load message agentLine predicts.
        new IdeIntegrationConfig(new File("target/stub-profiler/lib/libstubagent.so").getAbsolutePath(), false).saveConfig();
        // The onexit=snapshot,delay=5 stored here reappears in the middle of agentLine's expected
        // text.
        AlveRoProfilerSettings2.setExternalizedOptions("additional-options2=onexit=snapshot,delay=5\n");
        web = IdeSession.project("web");
        ide.run("open " + web);
    }

    private static String agentLine() throws Exception {
        return "STUB AGENT loaded: sampling,walltimespec=" + AgentPathBuilder.quote(ProfilerEnv.wallTimeFile.getAbsolutePath())
                + ",noj2ee,onexit=snapshot,delay=5,sessionname=web,profileruipath="
                + AgentPathBuilder.quote(new File("target/stub-profiler/yjp.sh").getCanonicalPath()) + ",ideport=" + PluginServer.getPort();
    }

    /** Runs the build script's target with that server chosen for the project; where its output starts. */
    private static int profile(String server, String target) {
        ide.run("server " + web + " " + server);
        // Taken after the server is chosen but before Ant runs, so the awaits search only this
        // build's output.
        int mark = IdeSession.mark();
        ide.run("ant " + web + " " + target);
        return mark;
    }

    @Test
    public void startsTheServerForProfilingThenRunsTheNestedTasks() throws Exception {
        int mark = profile("stubserver:tomcat", "profile");
        IdeSession.await(mark, "tomcat: " + agentLine() + "\n");
        IdeSession.await(mark, "web deployed to the profiled server");

        // WebLogic: the task runs the domain's startWebLogic.sh itself; without the domain the start fails
        File domain = new File("stubs/servers/weblogic"), moved = new File("target/weblogic-moved");
        // Moving the domain away makes the first WebLogic start fail. The finally moves it back
        // even if the await times out, so the next run and later tests find it.
        assertTrue(domain.renameTo(moved));
        try {
            IdeSession.await(profile("stubserver:weblogic", "profile"), "Starting server in Profile Mode failed");
        } finally {
            assertTrue(moved.renameTo(domain));
        }
        mark = profile("stubserver:weblogic", "profile");
        IdeSession.await(mark, "weblogic: " + agentLine() + "\n");
        IdeSession.await(mark, "web deployed to the profiled server");
    }

    @Test
    public void runsJBossWithItsRunScriptRewrittenThenRestored() throws Exception {
        File script = new File("stubs/servers/jboss/bin/run.sh");
        byte[] original = Files.readAllBytes(script.toPath());
        int mark = profile("stubserver:jboss", "profile-jboss");
        IdeSession.await(mark, agentLine() + "\n");
        IdeSession.await(mark, "BUILD SUCCESSFUL");
        // The task rewrites run.sh during the run; identical bytes and no leftover .orig file show
        // it was put back.
        assertArrayEquals(original, Files.readAllBytes(script.toPath()));
        assertFalse(new File(script + ".orig").exists());
    }
}
