/*
 * Profiles two Maven projects with the 6.9 module loaded. A jar project's run output must show the
 * agent loaded with the stored delay=7 options. A war project must deploy in profile mode while
 * the ProfilerWrapper found through Lookup has delegation off, turning it back on once the build
 * ends.
 */
package com.alvero.plugin.netbeans69;

import com.alvero.plugin.netbeans69.settings.AlveRoProfilerSettings2;
import com.alvero.plugin.netbeans70.IdeSession;

import org.junit.BeforeClass;
import org.netbeans.modules.j2ee.deployment.profiler.spi.Profiler;
import org.openide.util.Lookup;
import org.junit.Test;

import stubs.ide.Ide;

import static org.junit.Assert.*;

/** NetBeans 6.9: Profile Main Project on a Maven jar project, built by the machine's Maven through the IDE's Maven support. */
public class MavenProfileTest {
    private static Ide ide;

    @BeforeClass
    public static void start() throws Exception {
        ide = IdeSession.start("com/alvero/plugin/netbeans69/manifest.mf");
        AlveRoProfilerSettings2.setExternalizedOptions("additional-options2=onexit=snapshot,delay=7\n");
    }

    @Test
    public void jarProjectRunsWithTheAgentFirst() throws Exception {
        int mark = IdeSession.profileMainProject("maven-app");
        // Allows 300 seconds rather than the default 60, because the Maven build may first fetch
        // its plugins.
        String printed = IdeSession.await(mark, "[Run (maven-app)]  Maven app runs", 300);
        assertTrue(printed, printed.contains("[Run (maven-app)]  STUB AGENT loaded: "));
        assertTrue(printed, printed.contains(",onexit=snapshot,delay=7,sessionname=YJPQUOTED6d6176656e2d617070,"));
    }

    @Test
    public void warProjectDeploysInProfileModeThroughTheWrapper() throws Exception {
        int mark = IdeSession.profileMainProject("maven-web");
        String printed = IdeSession.await(mark, "[Run (maven-web)]  ", 300);
        assertTrue(printed, printed.contains("-Dnetbeans.deploy.profilemode=true"));
        assertTrue(Lookup.getDefault().lookup(Profiler.class) instanceof ProfilerWrapper);
        // Delegation stays off while the run lasts. It comes back only after BUILD SUCCESS, so the
        // loop below polls up to 10 s for it.
        assertFalse(ProfilerWrapper.enabled);
        IdeSession.await(mark, "BUILD SUCCESS", 300);
        for (int i = 0; i < 100 && !ProfilerWrapper.enabled; i++) {
            Thread.sleep(100);
        }
        assertTrue("the wrapper delegates again when the run ends", ProfilerWrapper.enabled);
    }
}
