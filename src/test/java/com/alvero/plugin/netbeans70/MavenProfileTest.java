package com.alvero.plugin.netbeans70;

import com.alvero.plugin.netbeans70.settings.AlveRoProfilerSettings2;

import java.io.File;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.netbeans.modules.j2ee.deployment.profiler.spi.Profiler;
import org.openide.util.Lookup;

import stubs.ide.Ide;

import static org.junit.Assert.*;

/** Profile Main Project on Maven projects, built by the machine's Maven through the IDE's Maven support. */
public class MavenProfileTest {
    /**
     * Five minutes per wait, since a first build may download Maven and its plugins.
     */
    private static final int BUILD_SECONDS = 300;
    private static Ide ide;

    @BeforeClass
    public static void start() throws Exception {
        ide = IdeSession.start();
        // The agent lines expected here end with ",on_exit=snapshot,delay=7", as ProfileTest's
        // agentLine builds them.
        AlveRoProfilerSettings2.setExternalizedOptions("startup=131076\nadditional-options2=on_exit=snapshot,delay=7\n");
    }

    /** The agent option as the agent prints it back: -agentpath:<library>=<options>. */
    private static String agentOption(String project) {
        // For example
        // "-agentpath:/abs/target/stub-profiler/lib/libstubagent.so=async_sampling_cpu,_ide_project_name=...,delay=7",
        // the agent line without its prefix.
        return "-agentpath:" + new File("target/stub-profiler/lib/libstubagent.so").getAbsolutePath() + "="
                + new ProfileTest().agentLine(project).substring("STUB AGENT loaded: ".length());
    }

    @Test
    public void jarProjectRunsWithTheAgent() throws Exception {
        int mark = IdeSession.profileMainProject("maven-app");
        // the IDE's Maven support moves the JVM options in front of exec.args into exec.vmArgs,
        // which the run mapping's exec.args puts first
        String printed = IdeSession.await(mark, "[Run (maven-app)]  Maven app runs", BUILD_SECONDS);
        assertTrue(printed, printed.contains("-Dexec.vmArgs='" + agentOption("maven-app") + "' \"-Dexec.args=${exec.vmArgs} -classpath %classpath"));
        // The program's own output is prefixed with the run tab's name and two spaces.
        assertTrue(printed, printed.contains("[Run (maven-app)]  " + new ProfileTest().agentLine("maven-app") + "\n"));
    }

    @Test
    public void nbmProjectGetsTheAgentInFrontOfTheRunParams() throws Exception {
        ide.run("open " + IdeSession.project("maven-module"));
        // Resolve Problems: a priming build fetches the nbm packaging's plugin when it is missing
        int mark = IdeSession.mark();
        // Stands for the user's Resolve Problems; its output ends with "problems" and a newline.
        ide.run("problems " + IdeSession.project("maven-module") + " resolve Unable to properly load project");
        IdeSession.await(mark, "problems\n", BUILD_SECONDS);
        mark = IdeSession.profileMainProject("maven-module");
        String printed = IdeSession.await(mark, "[Run (maven-module)]  ", BUILD_SECONDS);
        assertTrue(printed, printed.contains("\"-Dnetbeans.run.params='-J" + agentOption("maven-module") + "' ${netbeans.run.params.ide}\""));
        // no NetBeans installation here for nbm:run-ide to start the module in
        IdeSession.await(mark, "netbeansInstallation", BUILD_SECONDS);
    }

    @Test
    public void warProjectRunsWithDelegationOff() throws Exception {
        // Skipped, not failed, when no Profiler service is registered.
        Assume.assumeNotNull("a Profiler service of the IDE (the server stand-ins register one)", Lookup.getDefault().lookup(Profiler.class));
        int mark = IdeSession.profileMainProject("maven-web");
        String printed = IdeSession.await(mark, "[Run (maven-web)]  ", BUILD_SECONDS);
        assertTrue(printed, printed.contains("-Dnetbeans.deploy.profilemode=true"));
        assertTrue(Lookup.getDefault().lookup(Profiler.class) instanceof PatchedProfiler);
        // While the run is under way, delegation must be off.
        assertFalse(PatchedProfiler.delegationEnabled);
        IdeSession.await(mark, "BUILD SUCCESS", BUILD_SECONDS);
        // Waits up to 100 × 100 ms, about 10 s, after the build's end for delegation to be turned
        // back on.
        for (int i = 0; i < 100 && !PatchedProfiler.delegationEnabled; i++) {
            Thread.sleep(100);
        }
        assertTrue("delegation back on when the run ends", PatchedProfiler.delegationEnabled);
    }

    @Test
    public void pomProjectIsNotSupported() throws Exception {
        int mark = IdeSession.profileMainProject("maven-parent");
        // A pom-packaged project must stop at this dialog instead of running.
        IdeSession.await(mark, "dialog: Can't start Maven:\nUnsupported Maven project type: pom");
    }
}
