package com.alvero.plugin.netbeans6;

import com.alvero.ProfilerEnv;
import com.alvero.ide.IdeIntegrationConfig;
import com.alvero.plugin.netbeans70.IdeSession;

import java.io.File;
import java.io.IOException;

import stubs.ide.Ide;

/**
 * The IDE stand-in with the NetBeans 6 module loaded, the profiler installed for the 6.x plug-ins.
 */
public final class Session {
    public static Ide start() throws Exception {
        installProfiler("target/stub-profiler/lib/libstubagent.so");
        return IdeSession.start("com/alvero/plugin/netbeans6/manifest.mf");
    }

    /** The integration settings the profiler writes for the 6.x plug-ins (its UI launcher is found from the agent's folder). */
    static void installProfiler(String agentPath) throws IOException {
        ProfilerEnv.yjpDir.mkdirs();
        new IdeIntegrationConfig(new File(agentPath).getAbsolutePath(), false).saveConfig();
    }

    /** The actions of the file's popup menu. */
    static String popup(String file) throws Exception {
        int mark = IdeSession.mark();
        IdeSession.start().run("popup " + file);
        String printed = IdeSession.await(mark, "popup: ");
        return printed.substring(printed.indexOf("popup: ") + 7).trim();
    }
}
