/*
 * Checks the 7.0 options category. With only delay=3 stored it shows Sampling; the test picks
 * Tracing and applies with OK. SettingsModel must then read tracing and the same extra options
 * from the stored text, and reopening from the toolbar drop-down must show Tracing again.
 */
package com.alvero.plugin.netbeans70;

import com.alvero.ideplugin.SettingsModel;
import com.alvero.plugin.netbeans70.settings.AlveRoProfilerSettings2;

import org.junit.Test;

import stubs.ide.Ide;

import static org.junit.Assert.*;

public class OptionsTest {

    @Test
    public void anAppliedChangeIsStoredAndShownAgain() throws Exception {
        Ide ide = IdeSession.start();
        AlveRoProfilerSettings2.setExternalizedOptions("additional-options2=delay=3\n");
        ide.run("options AlveRoOptionsPanel");
        // Mark 0 searches everything printed since the session began, so an earlier run of this
        // command would also match.
        IdeSession.await(0, "options AlveRoOptionsPanel: true");
        assertTrue(IdeSession.button("Sampling").isSelected());
        assertNotNull(IdeSession.button("OK"));
        ide.run("press Tracing");
        ide.run("press OK");
        SettingsModel stored = new SettingsModel(AlveRoProfilerSettings2.getExternalizedOptions());
        assertTrue(stored.isTracing());
        assertEquals("delay=3", stored.getAdditionalOptions());

        // the drop-down's second item opens the category with what is stored
        ide.run("dropdown ToolbarDropdownAction.instance Profiler Options...");
        assertTrue(IdeSession.button("Tracing").isSelected());
    }
}
