/*
 * End-to-end tests that profile the web70 project on stub servers through a shared IDE session and
 * check what the session prints. The session, the project path and the profiler options are set up
 * once in start, so the tests share one IDE. Each step takes IdeSession.mark() before a command
 * and then awaits the expected text from that mark. The timeout test swaps in a broken agent and
 * puts the working one back in a finally block, so later tests still get it.
 */
package com.alvero.plugin.netbeans70;

import com.alvero.plugin.netbeans70.settings.AlveRoProfilerSettings2;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.enterprise.deploy.shared.CommandType;
import javax.enterprise.deploy.spi.status.DeploymentStatus;
import javax.enterprise.deploy.spi.status.ProgressObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.netbeans.modules.j2ee.deployment.profiler.spi.Profiler;
import org.openide.util.Lookup;

import stubs.ide.Ide;

import static org.junit.Assert.*;

public class ServerProfileTest {
    /**
     * The working agent library that aServerThatDoesNotRunTimesOut reinstalls when it finishes.
     */
    private static final String AGENT = "target/stub-profiler/lib/libstubagent.so";
    private static Ide ide;
    private static String web;

    @BeforeClass
    public static void start() throws Exception {
        ide = IdeSession.start();
        System.setErr(System.out);   // the Ant output's error lines too: the task's messages
        AlveRoProfilerSettings2.setExternalizedOptions("startup=131076\nadditional-options2=on_exit=snapshot,delay=7\n");
        web = IdeSession.project("web70");
        ide.run("open " + web);
        ide.run("main " + web);
    }

    private static String agentLine() {
        // Expected server output: the agent line that ProfileTest builds for web70, prefixed
        // "tomcat: " and ended with a newline so that only a whole line matches.
        return "tomcat: " + new ProfileTest().agentLine("web70") + "\n";
    }

    /** Runs the build script's profile target on that server; where its output starts. */
    private static int profile(String server) {
        ide.run("server " + web + " " + server);
        // The mark is taken after the server change and before the Ant run, so awaits see only the
        // profile target's output.
        int mark = IdeSession.mark();
        ide.run("ant " + web + " profile");
        return mark;
    }

    @Test
    public void profileMainProjectAndItsPagesStartTheServerWithTheAgent() throws Exception {
        ide.run("server " + web + " stubserver:tomcat");
        int mark = IdeSession.mark();
        ide.run("invoke Profile Main Project");
        IdeSession.await(mark, agentLine());
        IdeSession.await(mark, "browser: http://localhost:8080/web70/\n");

        for (String page : new String[] {"index.jsp", "index.html"}) {
            // A fresh mark for each page, so the previous page's agent and browser lines cannot
            // satisfy this page's awaits.
            mark = IdeSession.mark();
            ide.run("context " + web + "/web/" + page + " ProfileAction.instance");
            IdeSession.await(mark, agentLine());
            IdeSession.await(mark, "browser: http://localhost:8080/web70/" + page + "\n");
        }
    }

    @Test
    public void profileserverStartsTheServerAndReturnsOnceItRuns() throws Exception {
        int mark = profile("stubserver:tomcat");
        IdeSession.await(mark, agentLine());
        IdeSession.await(mark, "browser: http://localhost:8080/web70/\n");

        // The build is expected to fail for a server whose deployment manager class the task does
        // not know.
        mark = profile("stubserver:other");
        IdeSession.await(mark, "Unknown deployment manager class: stubs.server.StubServers$Manager");
        IdeSession.await(mark, "BUILD FAILED");
    }

    @Test
    public void restartingTheProfiledServerReportsItStoppedAlsoToLateListeners() throws Exception {
        // The first run must finish with the server up, so that the second run has to stop it
        // ("Server stopped") before it starts it again with the agent.
        IdeSession.await(profile("stubserver:tomcat"), "BUILD SUCCESSFUL");
        int mark = profile("stubserver:tomcat");
        IdeSession.await(mark, "Server stopped\n");
        IdeSession.await(mark, agentLine());

        BlockingQueue<DeploymentStatus> heard = new LinkedBlockingQueue<>();
        ((ProgressObject) Lookup.getDefault().lookup(Profiler.class)).addProgressListener(e -> heard.add(e.getDeploymentStatus()));
        // The poll gives null after 10 seconds, and the test then fails on the next line.
        DeploymentStatus status = heard.poll(10, TimeUnit.SECONDS);
        assertEquals(CommandType.STOP, status.getCommand());
        assertTrue(status.isCompleted());
    }

    /** A server that does not come up (its JVM cannot load the agent): the task gives up after 4 minutes. */
    @Test(timeout = 300_000)
    public void aServerThatDoesNotRunTimesOut() throws Exception {
        // The agent path points to a missing library, so the server JVM cannot load it.
        IdeSession.installProfiler("target/stub-profiler/lib/gone.so", "target/stub-profiler");
        try {
            int mark = profile("stubserver:jboss");
            IdeSession.await(mark, "Could not find agent library");
            // Checks once a second for up to 280 seconds whether a BUILD line has appeared, which
            // stays within the test's 300-second timeout.
            for (int i = 0; i < 280 && !IdeSession.printedSince(mark).contains("BUILD"); i++) {
                Thread.sleep(1000);
            }
            String printed = IdeSession.printedSince(mark);
            assertTrue(printed, printed.contains("Server start timeout") && printed.contains("BUILD FAILED"));
        } finally {
            // Restores the working agent even if an assertion fails, because the IDE session is
            // shared with the other tests.
            IdeSession.installProfiler(AGENT, "target/stub-profiler");
        }
    }
}
