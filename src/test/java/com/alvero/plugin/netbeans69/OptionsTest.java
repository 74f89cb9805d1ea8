/*
 * Checks that the 6.9 options dialog, opened from the toolbar drop-down, stores an applied change
 * and that the next launch uses it. The dialog starts on sampling, and the test switches to
 * tracing and presses Profile J2EE. It then profiles hello and matches the agent line for tracing
 * with filters, the wall-time spec and delay=3.
 */
package com.alvero.plugin.netbeans69;

import com.alvero.ProfilerEnv;
import com.alvero.agent.AgentOptions;
import com.alvero.plugin.netbeans69.settings.AlveRoProfilerSettings2;
import com.alvero.plugin.netbeans70.IdeSession;

import org.junit.Test;

import stubs.ide.Ide;

import static com.alvero.agent.AgentCommandBuilder.quote;
import static org.junit.Assert.*;

public class OptionsTest {

    @Test
    public void anAppliedChangeIsStoredAndReadByTheNextLaunch() throws Exception {
        Ide ide = IdeSession.start("com/alvero/plugin/netbeans69/manifest.mf");
        AlveRoProfilerSettings2.setExternalizedOptions("additional-options2=delay=3\n");
        ide.run("dropdown ToolbarDropdownAction.instance Profiler Options...");
        // button already waits up to 20 s; the loop repeats that while the dialog has not yet
        // shown the button.
        for (int i = 0; i < 100 && IdeSession.button("Startup with sampling") == null; i++) {
            Thread.sleep(100);
        }
        assertTrue(IdeSession.button("Startup with sampling").isSelected());
        ide.run("press Startup with tracing");
        ide.run("press Profile J2EE");
        ide.run("press OK");
        AgentOptions stored = new AgentOptions(AlveRoProfilerSettings2.getExternalizedOptions());
        // 4 | 8 | 0x20 is 44, the flags value AgentOptions parses from the stored text after these
        // presses.
        assertEquals(4 | 8 | 0x20, stored.flags);
        assertEquals("delay=3", stored.additionalOptions);

        ide.run("open " + IdeSession.project("hello"));
        ide.run("main " + IdeSession.project("hello"));
        int mark = IdeSession.mark();
        ide.run("invoke Profile Main Project");
        IdeSession.await(mark, "STUB AGENT loaded: tracing,filters=" + quote(ProfilerEnv.filtersFile.getAbsolutePath()) + ",walltimespec="
                + quote(ProfilerEnv.wallTimeFile.getAbsolutePath()) + ",delay=3,sessionname=" + quote("hello") + ",");
    }
}
