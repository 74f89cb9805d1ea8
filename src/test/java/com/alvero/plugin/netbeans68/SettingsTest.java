/*
 * Checks the 6.8 options panel. It stores startup flags with delay=3, opens the panel and expects
 * tracing selected. It then switches to sampling, applies with OK, and parses the stored text to
 * check the flags and the extra options.
 */
package com.alvero.plugin.netbeans68;

import com.alvero.launcher.AgentSettings;
import com.alvero.plugin.netbeans68.settings.AlveRoProfilerSettings2;
import com.alvero.plugin.netbeans70.IdeSession;

import org.junit.Test;

import stubs.ide.Ide;

import static org.junit.Assert.*;

public class SettingsTest {

    @Test
    public void thePanelShowsTheStoredOptionsAndStoresAnAppliedChange() throws Exception {
        Ide ide = IdeSession.start("com/alvero/plugin/netbeans68/manifest.mf");
        // With startup=12 stored, the panel opens with tracing selected, as the assertion below
        // checks.
        AlveRoProfilerSettings2.setExternalizedOptions("startup=12\nadditional-options2=delay=3\n");
        ide.run("options AlveRoOptionsPanel");
        IdeSession.await(0, "options AlveRoOptionsPanel: true");
        assertTrue(IdeSession.button("Startup with tracing").isSelected());
        ide.run("press Startup with sampling");
        ide.run("press OK");
        String stored = AlveRoProfilerSettings2.getExternalizedOptions();
        // The stored text must not begin with an empty line.
        assertFalse(stored.startsWith("\n"));
        AgentSettings settings = new AgentSettings(stored);
        assertTrue(settings.hasFlag(AgentSettings.FLAG_CPU_PROFILING));
        assertFalse(settings.hasFlag(AgentSettings.FLAG_USE_TRACING));
        assertEquals("delay=3", settings.additionalOptions);
    }
}
