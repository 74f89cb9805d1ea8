/*
 * Checks the agent options that AgentOptions builds from a SettingsModel: the -agentpath argument
 * with and without escaping of spaces, the CPU mode chosen by the stored startup flags, where
 * additional options go, and the error for an architecture that has no agent path. Setup saves a
 * config whose only agent path belongs to the current architecture and lies in a folder whose name
 * holds a space, and starts the plug-in server so its port appears in the options.
 */
package com.alvero.ideplugin;

import com.alvero.ProfilerEnv;
import com.alvero.config.IdeConfig;
import com.alvero.util.CpuArch;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class AgentOptionsTest {

    @BeforeClass
    public static void setUp() throws Exception {
        ProfilerEnv.configDir.mkdirs();
        // The space in this path is what QUOTE_SPACES_ON_UNIX escapes below.
        new IdeConfig(Collections.singletonMap(CpuArch.currentArch(), "/opt/my dir/agent.so"), "netbeans70", "1", "/opt/p", null).save();
        PluginServer.start(new PluginServerTest.Handler());
    }

    private static String options(String properties) {
        return new AgentOptions(new SettingsModel(properties), "My Project", "").buildOptions();
    }

    @Test
    public void agentPathArgumentFromTheSettings() {
        AgentOptions options = new AgentOptions(new SettingsModel(null), "My Project", "app");
        String tail = "=sampling,_ide_project_name=YJPQUOTED4d792050726f6a656374,app_name=YJPQUOTED617070,profiler_dir=YJPQUOTED2f6f70742f70,ide_port="
                + PluginServer.getPort() + ",on_exit=snapshot";
        // Only the path is escaped, its space becoming a backslash and a space; the options after
        // '=' are identical in both styles.
        assertEquals("-agentpath:/opt/my\\ dir/agent.so" + tail, options.toAgentPathArg(AgentOptions.QuoteStyle.QUOTE_SPACES_ON_UNIX));
        assertEquals("-agentpath:/opt/my dir/agent.so" + tail, options.toAgentPathArg(AgentOptions.QuoteStyle.QUOTE_NOTHING));
    }

    @Test
    public void eachCpuModeAndTheStoredOptions() {
        assertTrue(options("startup=12").startsWith("tracing,"));
        assertTrue(options("startup=4100").startsWith("call_counting,"));
        assertTrue(options("startup=131076").startsWith("async_sampling_cpu,"));
        assertTrue(options("startup=262148").startsWith("async_sampling_periodic,"));
        // Flags 0 give no CPU mode at all, so the options start with the project name; an
        // unparsable value gives sampling, as with no settings.
        assertTrue(options("startup=0").startsWith("_ide_project_name="));
        assertTrue(options("startup=bad").startsWith("sampling,"));

        // Compared with the default, launch-ui=false leaves out profiler_dir, ide_port and
        // on_exit, an empty app name adds no app_name, and additional-options2 is appended last.
        assertEquals("sampling,_ide_project_name=YJPQUOTED4d792050726f6a656374,delay=5",
                options("launch-ui=false\nadditional-options2=delay=5"));
        // The additional-options key is also appended, after on_exit=snapshot.
        assertTrue(options("additional-options=delay=5").endsWith(",on_exit=snapshot,delay=5"));
    }

    @Test
    public void anArchitectureWithoutAgentPathIsRefused() {
        // Picks an architecture other than the current one, so the saved config has no agent path
        // for it.
        CpuArch other = CpuArch.currentArch() == CpuArch.ARM_32 ? CpuArch.X86_32 : CpuArch.ARM_32;
        try {
            options("force-architecture=" + other.getName());
            fail();
        } catch (RuntimeException e) {
            assertEquals("Unsupported CPU architecture: " + other, e.getMessage());
        }
    }
}
