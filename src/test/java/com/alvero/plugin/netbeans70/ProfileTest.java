/*
 * Profiles the hello and second projects with the 7.0 module and checks each run's output for the
 * agent's load line and the program's own output. The class setup stores startup=131076 with
 * on_exit and delay options and opens both projects. agentLine builds the expected load line and
 * is protected so subclasses can replace it. Runs start from the menu, the toolbar drop-down and a
 * file's Profile action; a file outside any project finds the action disabled.
 */
package com.alvero.plugin.netbeans70;

import com.alvero.ideplugin.PluginServer;
import com.alvero.plugin.netbeans70.settings.AlveRoProfilerSettings2;
import com.alvero.util.Quoting;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.ide.Ide;

import static org.junit.Assert.*;

public class ProfileTest {
    protected static Ide ide;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception {
        ide = IdeSession.start();
        // These options show up in agentLine's expected text as async_sampling_cpu followed by
        // on_exit=snapshot,delay=7.
        AlveRoProfilerSettings2.setExternalizedOptions("startup=131076\nadditional-options2=on_exit=snapshot,delay=7\n");
        ide.run("open " + IdeSession.project("hello"));
        ide.run("open " + IdeSession.project("second"));
    }

    protected String agentLine(String project) {
        return "STUB AGENT loaded: async_sampling_cpu,_ide_project_name=" + Quoting.quote(project) + ",profiler_dir="
                + Quoting.quote(new File("target/stub-profiler").getAbsolutePath()) + ",ide_port=" + PluginServer.getPort() + ",on_exit=snapshot,delay=7";
    }

    @Test
    public void profileMainProjectRunsItWithTheAgent() throws Exception {
        ide.run("main " + IdeSession.project("hello"));
        int mark = IdeSession.mark();
        ide.run("invoke Profile Main Project");
        // The trailing newline anchors the match at the end of the load line, so any further agent
        // option would fail it.
        IdeSession.await(mark, agentLine("hello") + "\n");
        IdeSession.await(mark, "Hello, profiler");

        ide.run("main " + IdeSession.project("second"));
        mark = IdeSession.mark();
        ide.run("dropdown ToolbarDropdownAction.instance Profile Main Project");
        IdeSession.await(mark, agentLine("second") + "\n");
        // second still runs with its own JVM arguments next to the agent.
        IdeSession.await(mark, "Second runs, second.mode=own-jvmargs");
    }

    @Test
    public void profileAFileRunsItsClass() throws Exception {
        int mark = IdeSession.mark();
        ide.run("context " + IdeSession.project("hello") + "/src/demo/Other.java ProfileAction.instance");
        IdeSession.await(mark, agentLine("hello") + "\n");
        IdeSession.await(mark, "Other runs");

        // A new file in a temporary folder belongs to no open project.
        File loose = tmp.newFile("Loose.java");
        mark = IdeSession.mark();
        ide.run("context " + loose + " ProfileAction.instance");
        // For such a file the action only reports itself disabled, and nothing runs.
        IdeSession.await(mark, "\ndisabled\n");
    }
}
