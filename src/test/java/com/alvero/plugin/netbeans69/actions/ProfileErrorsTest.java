/*
 * Checks the dialogs that stop a Profile Main Project launch with the 6.9 module. The cases are no
 * main project, a missing settings file, a settings file holding only should-ask-for-bitness, and
 * settings that point at an absent agent library.
 */
package com.alvero.plugin.netbeans69.actions;

import com.alvero.ide.IdeIntegrationConfig;
import com.alvero.plugin.netbeans70.IdeSession;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import stubs.ide.Ide;

public class ProfileErrorsTest {

    @Test
    public void whatStopsALaunchIsShown() throws Exception {
        Ide ide = IdeSession.start("com/alvero/plugin/netbeans69/manifest.mf");
        int mark = IdeSession.mark();
        // Called directly with null before any project is main, the performer shows the
        // no-main-project dialog.
        new MyActionPerformer().perform(null);
        IdeSession.await(mark, "dialog: The main project has not been set.");

        ide.run("open " + IdeSession.project("hello"));
        ide.run("main " + IdeSession.project("hello"));
        String noSettings = "No valid Acme Analyzer plugin configuration settings are found:\nfile "
                + IdeIntegrationConfig.configFile.getAbsolutePath() + " is missing or is obsolete";
        IdeIntegrationConfig.configFile.delete();
        IdeSession.profile(ide, noSettings);
        // A file with only this key is treated as obsolete and gives the same message as a missing
        // one.
        Files.write(IdeIntegrationConfig.configFile.toPath(), "should-ask-for-bitness=true\n".getBytes());
        IdeSession.profile(ide, noSettings);
        new IdeIntegrationConfig(new File("target/gone/bin/linux-64/libyjpagent.so").getAbsolutePath(), true).saveConfig();
        // The settings name the linux-64 library with true, yet the reported path is the linux-32
        // one.
        IdeSession.profile(ide, "\nProfiler agent library not found: " + new File("target/gone/bin/linux-32/libyjpagent.so").getAbsolutePath());
    }
}
