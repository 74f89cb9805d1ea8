/*
 * Reruns the NetBeans 7.0 profiling tests with the 6.9 module instead. The class setup loads that
 * module, stores 6.9-style startup flags and options, and opens both projects. agentLine is
 * overridden so the inherited tests expect the 6.9 agent's option string.
 */
package com.alvero.plugin.netbeans69;

import com.alvero.ProfilerEnv;
import com.alvero.ide.PluginServer;
import com.alvero.plugin.netbeans69.settings.AlveRoProfilerSettings2;
import com.alvero.plugin.netbeans70.IdeSession;

import java.io.File;
import java.io.IOException;

import org.junit.BeforeClass;

import static com.alvero.agent.AgentCommandBuilder.quote;

/**
 * Profile Main Project (menu and drop-down) and Profile one file, as in NetBeans 7.0, with the
 * NetBeans 6.9 module and its options.
 */
public class ProfileTest extends com.alvero.plugin.netbeans70.ProfileTest {

    @BeforeClass
    public static void start() throws Exception {
        ide = IdeSession.start("com/alvero/plugin/netbeans69/manifest.mf");
        // allocation recording, CPU profiling with tracing, monitors: 2 | 4 | 8 | 0x80
        AlveRoProfilerSettings2.setExternalizedOptions("startup=142\nadditional-options2=onexit=snapshot,delay=7\n");
        ide.run("open " + IdeSession.project("hello"));
        ide.run("open " + IdeSession.project("second"));
    }

    /**
     * The expected text follows from startup=142: alloceach and allocsizelimit for allocation
     * recording, tracing with its filters file, monitors, then the stored onexit and delay
     * options.
     */
    @Override
    protected String agentLine(String project) {
        try {
            return "STUB AGENT loaded: alloceach=10,allocsizelimit=1048576,tracing,filters=" + quote(ProfilerEnv.filtersFile.getAbsolutePath())
                    + ",walltimespec=" + quote(ProfilerEnv.wallTimeFile.getAbsolutePath()) + ",noj2ee,monitors,onexit=snapshot,delay=7,sessionname="
                    + quote(project) + ",profileruipath=" + quote(new File("target/stub-profiler/bin/yjp.sh").getCanonicalPath())
                    + ",ideport=" + PluginServer.getPort();
        } catch (IOException e) {
            // getCanonicalPath can throw IOException, which the overriding method cannot declare,
            // so it is wrapped unchecked.
            throw new RuntimeException(e);
        }
    }
}
