package com.alvero.ideplugin;

import com.alvero.ProfilerEnv;
import com.alvero.config.IdeConfig;
import com.alvero.util.CpuArch;

import java.io.File;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class ProfilerInstallCheckTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void save(String agentPath, String profilerDir) throws Exception {
        new IdeConfig(Collections.singletonMap(CpuArch.X86_64, agentPath), "netbeans70", "1", profilerDir, null).save();
    }

    @Test
    public void diagnosesTheInstallation() throws Exception {
        IdeConfig.SETTINGS_FILE.delete();
        assertTrue(ProfilerInstallCheck.diagnoseInstallation().contains(IdeConfig.SETTINGS_FILE.getAbsolutePath() + " is missing or is obsolete"));

        ProfilerEnv.configDir.mkdirs();
        File agent = tmp.newFile("agent.so");
        save(agent.getPath() + ".gone", tmp.getRoot().getPath());
        assertTrue(ProfilerInstallCheck.diagnoseInstallation().startsWith("\nProfiler agent library not found: " + agent.getPath() + ".gone"));

        save(agent.getPath(), tmp.getRoot().getPath() + "/gone");
        assertTrue(ProfilerInstallCheck.diagnoseInstallation().contains("Profiler directory " + tmp.getRoot().getPath() + "/gone does not exist."));

        save(agent.getPath(), tmp.getRoot().getPath());
        assertNull(ProfilerInstallCheck.diagnoseInstallation());
    }
}
