/*
 * Checks the 6.9 module's profileserver Ant task for a web project. The class setup opens the
 * project as main with onexit=snapshot stored. Each test picks a stub server and starts through
 * the profile-69 target, Profile Main Project or Profile on one page. The output after a mark must
 * show the agent loaded in the server and the deployment, with ProfilerPatch delegating
 * afterwards. Tests also cover an unknown server type and WebLogic failing without its domain
 * directory.
 */
package com.alvero.plugin.netbeans69;

import com.alvero.plugin.netbeans69.settings.AlveRoProfilerSettings2;
import com.alvero.plugin.netbeans70.IdeSession;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ide.Ide;

import static org.junit.Assert.*;

/**
 * NetBeans 6.9: a web project's server started in profile mode by <profileserver> (the module's), for
 * its build script and for Profile Main Project and one page, and WebLogic's start script.
 */
public class ServerProfileTest {
    private static Ide ide;
    private static String web;

    @BeforeClass
    public static void start() throws Exception {
        ide = IdeSession.start("com/alvero/plugin/netbeans69/manifest.mf");
        System.setErr(System.out);   // the Ant output's error lines too: the task's messages
        // Only onexit=snapshot is stored; the delay=10000 in the expected agent lines does not
        // come from these options.
        AlveRoProfilerSettings2.setExternalizedOptions("additional-options2=onexit=snapshot\n");
        web = IdeSession.project("web");
        ide.run("open " + web);
        ide.run("main " + web);
    }

    private static int profile(String server) {
        ide.run("server " + web + " " + server);
        int mark = IdeSession.mark();
        // The mark falls after the server is chosen, so await sees only this target's output.
        ide.run("ant " + web + " profile-69");
        return mark;
    }

    @Test
    public void profileServerStartsTheServerWithTheAgentAndWaitsUntilItRuns() throws Exception {
        int mark = profile("stubserver:tomcat");
        String printed = IdeSession.await(mark, "BUILD SUCCESSFUL");
        assertTrue(printed, printed.contains("tomcat: STUB AGENT loaded: "));
        assertTrue(printed, printed.contains(",noj2ee,onexit=snapshot,delay=10000,sessionname="));
        // Once the build is done, the patched profiler delegates again.
        assertTrue(ProfilerPatch.delegating);

        mark = profile("stubserver:other");
        // A server type the task does not handle ends with this message.
        IdeSession.await(mark, "Unknown deployment manager class: ");
    }

    @Test
    public void profileMainProjectAndOnePageStartTheServerThenOpenThem() throws Exception {
        ide.run("server " + web + " stubserver:tomcat");
        int mark = IdeSession.mark();
        ide.run("invoke Profile Main Project");
        String printed = IdeSession.await(mark, "deployed web; browser opens /web\n");
        assertTrue(printed, printed.contains(",noj2ee,onexit=snapshot,delay=10000,sessionname="));

        mark = IdeSession.mark();
        ide.run("context " + web + "/web/index.jsp ProfileAction.instance");
        IdeSession.await(mark, "deployed web; browser opens /web/index.jsp\n");
        // The single page also runs in the tomcat stub with the agent loaded.
        IdeSession.await(mark, "tomcat: STUB AGENT loaded: ");
    }

    @Test
    public void webLogicRunsTheDomainScriptWithTheAgentInJavaOptions() throws Exception {
        File domain = new File("stubs/servers/weblogic"), moved = new File("target/weblogic-moved");
        assertTrue(domain.renameTo(moved));
        try {
            // Without the domain directory the start fails; the finally moves it back even if the
            // await times out.
            IdeSession.await(profile("stubserver:weblogic"), "Starting server in profile mode failed: ");
        } finally {
            assertTrue(moved.renameTo(domain));
        }
        String printed = IdeSession.await(profile("stubserver:weblogic"), "BUILD SUCCESSFUL");
        assertTrue(printed, printed.contains("weblogic: STUB AGENT loaded: "));
        assertTrue(printed, printed.contains(",onexit=snapshot,delay=10000,sessionname="));
        assertTrue(ProfilerPatch.delegating);
    }
}
