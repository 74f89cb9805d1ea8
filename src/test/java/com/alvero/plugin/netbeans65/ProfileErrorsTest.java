/*
 * Checks the NetBeans 6.5 module's messages for a project type it does not support, here a
 * mobility project whose nbproject/project.xml is written directly, and for a missing integration
 * config file, whose absolute path the message names.
 */
package com.alvero.plugin.netbeans65;

import com.alvero.ide.IdeIntegrationConfig;
import com.alvero.plugin.netbeans70.IdeSession;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.ide.Ide;

public class ProfileErrorsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void anUnknownProjectTypeAndAProfilerNotInstalledAreShown() throws Exception {
        Ide ide = IdeSession.start("com/alvero/plugin/netbeans65/manifest.mf");
        File dir = tmp.newFolder("j2me");
        new File(dir, "nbproject").mkdir();
        Files.write(new File(dir, "nbproject/project.xml").toPath(), ("<project xmlns=\"http://www.netbeans.org/ns/project/1\">"
                + "<type>org.netbeans.modules.mobility.project</type></project>").getBytes("utf-8"));
        ide.run("open " + dir);
        ide.run("main " + dir);
        // The message names the project's runtime class, not the type string from project.xml.
        IdeSession.profile(ide, "This project type is not supported: stubs.ide.AntProjectFactory$AntProject");

        IdeIntegrationConfig.configFile.delete();
        // Deleting the file is enough to produce this message.
        IdeSession.profile(ide, "No valid Acme Analyzer plugin configuration settings are found:\nfile "
                + IdeIntegrationConfig.configFile.getAbsolutePath() + " is missing or is obsolete");
    }
}
