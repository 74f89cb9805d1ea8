package com.alvero.launcher;

import com.alvero.ProfilerEnv;
import com.alvero.ide.IdeIntegrationConfig;

import java.io.File;

import org.junit.Test;

import static org.junit.Assert.*;

public class LaunchCheckerTest {

    @Test
    public void namesAMissingConfigurationOrAgentLibrary() throws Exception {
        IdeIntegrationConfig.configFile.delete();
        assertTrue(LaunchChecker.diagnose().startsWith("No valid Acme Analyzer plugin configuration settings are found:\nfile "
                + IdeIntegrationConfig.configFile.getAbsolutePath() + " is missing or is obsolete\n"));

        ProfilerEnv.yjpDir.mkdirs();
        File gone = new File("target/stub-profiler/lib/gone.so");
        new IdeIntegrationConfig(gone.getAbsolutePath(), false).saveConfig();
        assertTrue(LaunchChecker.diagnose().startsWith("\nProfiler agent library not found: " + gone.getAbsolutePath() + "\n"));
    }
}
