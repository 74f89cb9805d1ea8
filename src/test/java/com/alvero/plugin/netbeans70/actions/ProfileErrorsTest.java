/*
 * Checks the message shown for each thing that stops a profile launch, one after another in one
 * IDE session. The cases are no main project, a deleted settings file, a missing agent library, a
 * missing profiler directory, and agents only for other CPU architectures. Each step sets up the
 * next failing state over the state the previous step left.
 */
package com.alvero.plugin.netbeans70.actions;

import com.alvero.ProfilerEnv;
import com.alvero.config.IdeConfig;
import com.alvero.plugin.netbeans70.IdeSession;
import com.alvero.util.CpuArch;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import stubs.ide.Ide;

public class ProfileErrorsTest {

    @Test
    public void whatStopsALaunchIsShown() throws Exception {
        Ide ide = IdeSession.start();
        int mark = IdeSession.mark();
        // There is no main project yet, so the action is expected to stop with that dialog.
        new MyActionPerformer().perform(null);
        IdeSession.await(mark, "dialog: The main project has not been set.");

        ide.run("open " + IdeSession.project("hello"));
        ide.run("main " + IdeSession.project("hello"));
        // With the settings file gone, profiling must report that no valid configuration exists at
        // that path.
        IdeConfig.SETTINGS_FILE.delete();
        IdeSession.profile(ide, "No valid Acme Perf Studio plugin configuration settings are found:\nfile " + IdeConfig.SETTINGS_FILE.getAbsolutePath());
        IdeSession.installProfiler("target/stub-profiler/lib/gone.so", "target/stub-profiler");
        IdeSession.profile(ide, "\nProfiler agent library not found: " + new File("target/stub-profiler/lib/gone.so").getAbsolutePath());
        IdeSession.installProfiler("target/stub-profiler/lib/libstubagent.so", "target/gone");
        IdeSession.profile(ide, "Cannot launch Acme Perf Studio:\nProfiler directory " + new File("target/gone").getAbsolutePath() + " does not exist.");

        // agents for two architectures, neither of them this JDK's
        Map<CpuArch, String> paths = new LinkedHashMap<>();
        // Collects at most two architectures other than this JDK's, in the order CpuArch.all()
        // gives them, all pointing to the same agent file.
        for (CpuArch arch : CpuArch.all()) {
            if (arch != CpuArch.currentArch() && paths.size() < 2) {
                paths.put(arch, new File("target/stub-profiler/lib/libstubagent.so").getAbsolutePath());
            }
        }
        ProfilerEnv.configDir.mkdirs();
        // The saved configuration has no agent for the current architecture, so the launch cannot
        // match the JVM's architecture.
        new IdeConfig(paths, "netbeans70", "1", new File("target/stub-profiler").getAbsolutePath(), null).save();
        IdeSession.profile(ide, "Cannot launch: failed to detect JVM architecture");
    }
}
