/*
 * Checks that a SettingsModel put into ProfilerSettingsPanel, read back, written with
 * toPropertiesString and parsed again keeps the startup flags of each CPU mode, launchUi false,
 * and the additional options with the spaces around each entry trimmed, while the architecture
 * stays UNKNOWN. A default model has no non-default string.
 */
package com.alvero.ideplugin;

import com.alvero.util.CpuArch;

import org.junit.Test;

import static org.junit.Assert.*;

public class ProfilerSettingsPanelTest {

    @Test
    public void theOptionsRoundTripThroughThePanelAndTheStoredString() {
        ProfilerSettingsPanel panel = new ProfilerSettingsPanel();
        for (long flags : new long[] {0L, 4L, 12L, 4100L, 131076L, 262148L}) {
            SettingsModel options = new SettingsModel();
            options.startupFlags = flags;
            options.launchUi = false;
            options.setAdditionalOptions(" on_exit=snapshot , delay=5");
            panel.setOptions(options);
            SettingsModel back = new SettingsModel(panel.getOptions().toPropertiesString());
            assertEquals(flags, back.startupFlags);
            assertFalse(back.launchUi);
            assertEquals("on_exit=snapshot,delay=5", back.getAdditionalOptions());
            assertEquals(CpuArch.UNKNOWN, back.architecture);
        }
        assertNull(new SettingsModel().getNonDefaultString());
    }
}
