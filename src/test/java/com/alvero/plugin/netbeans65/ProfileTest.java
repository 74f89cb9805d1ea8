/*
 * Runs the NetBeans 6.5 module's Profile Main Project on a Java project and a web project, and the
 * context-menu profile action on one class. The stored settings are tracing with delay=7, so that
 * the NetBeans 6 test's agentLine matches what the agent prints.
 */
package com.alvero.plugin.netbeans65;

import com.alvero.plugin.netbeans6.settings.AlveRoProfilerSettings2;
import com.alvero.plugin.netbeans70.IdeSession;

import org.junit.Test;

import stubs.ide.Ide;

import static com.alvero.plugin.netbeans6.ProfileTest.agentLine;
import static org.junit.Assert.*;

public class ProfileTest {

    @Test
    public void profileAJavaProjectAWebProjectAndAMainFile() throws Exception {
        Ide ide = IdeSession.start("com/alvero/plugin/netbeans65/manifest.mf");
        AlveRoProfilerSettings2.getInstance().setExternalizedOptions("startup=12\nadditional-options2=delay=7\n");
        ide.run("open " + IdeSession.project("hello"));
        ide.run("main " + IdeSession.project("hello"));
        int mark = IdeSession.mark();
        ide.run("invoke Profile Main Project");
        String run = IdeSession.await(mark, "[hello (run)]  BUILD SUCCESSFUL");
        assertTrue(run.contains("ant -f " + IdeSession.project("hello/yjp-build.xml") + " run\n"));
        // The agent line must come directly before the program's output.
        assertTrue(run.contains(agentLine("hello") + "[hello (run)]  Hello, profiler"));

        mark = IdeSession.mark();
        ide.run("context " + IdeSession.project("hello/src/demo/Other.java") + " Profile with AlveRo");
        run = IdeSession.await(mark, "[hello (run-single)]  BUILD SUCCESSFUL");
        // A single class runs through run-single, with javac.includes and run.class taken from
        // demo/Other.java.
        assertTrue(run.contains("-Djavac.includes=demo/Other.java -Drun.class=demo.Other run-single\n"));
        assertTrue(run.contains(agentLine("hello") + "[hello (run-single)]  Other runs"));

        // the web project's server starts with the agent through the <profileserver> of its build script
        ide.run("open " + IdeSession.project("web"));
        ide.run("main " + IdeSession.project("web"));
        mark = IdeSession.mark();
        ide.run("invoke Profile Main Project");
        run = IdeSession.await(mark, "[web (yjp-profile-j2ee)]  BUILD SUCCESSFUL");
        // The web server prints the agent line, so the agent was loaded into the server.
        assertTrue(run.contains("tomcat: STUB AGENT loaded: "));
        assertTrue(run.contains("[web (yjp-profile-j2ee)]  run:\n"));
    }
}
