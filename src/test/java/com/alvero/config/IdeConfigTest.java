/*
 * Checks that an IdeConfig written by save() reads back through load() with its agent paths per
 * architecture, IDE, version, profiler folder and GUID, and that load() returns null when the
 * settings file lacks a usable agent path or the profiler folder, or is missing. Each test creates
 * the config folder first so the settings file can be written.
 */
package com.alvero.config;

import com.alvero.FileUtils;
import com.alvero.ProfilerEnv;
import com.alvero.util.CpuArch;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.*;

public class IdeConfigTest {

    @Test
    public void saveAndLoadRoundTrip() throws Exception {
        ProfilerEnv.configDir.mkdirs();
        Map<CpuArch, String> paths = new LinkedHashMap<>();
        paths.put(CpuArch.X86_64, "/opt/p/lib64/agent.so");
        paths.put(CpuArch.ARM_64, "/opt/p/arm64/agent.so");
        new IdeConfig(paths, "netbeans70", "1.2", "/opt/p", "guid-1").save();

        IdeConfig config = IdeConfig.load();
        // Map equality compares entries, not order, so this checks that both architectures and
        // their paths came back.
        assertEquals(paths, config.getAgentPaths());
        assertEquals("netbeans70", config.pluginIde);
        assertEquals("1.2", config.pluginVersion);
        assertEquals("/opt/p", config.profilerDir);
    }

    @Test
    public void loadKeepsTheProfilerGuid() throws Exception {
        ProfilerEnv.configDir.mkdirs();
        FileUtils.writeText(IdeConfig.SETTINGS_FILE, "agent-path.x86-64=/a.so\nprofiler-dir=/opt/p\nprofiler-guid=guid-1\n");
        assertEquals("guid-1", IdeConfig.load().getProfilerGuid());
    }

    @Test
    public void loadNeedsAnAgentPathAndTheProfilerDir() throws Exception {
        ProfilerEnv.configDir.mkdirs();
        FileUtils.writeText(IdeConfig.SETTINGS_FILE, "# comment\nagent-path.x86-64=/a.so\n");
        assertNull(IdeConfig.load());
        // An agent path under the sparc key does not count: load still returns null although
        // profiler-dir is set.
        FileUtils.writeText(IdeConfig.SETTINGS_FILE, "agent-path.sparc=/a.so\nprofiler-dir=/opt/p\n");
        assertNull(IdeConfig.load());
        // With no settings file at all, load returns null rather than throwing.
        IdeConfig.SETTINGS_FILE.delete();
        assertNull(IdeConfig.load());
    }
}
