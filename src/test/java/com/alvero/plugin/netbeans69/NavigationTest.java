package com.alvero.plugin.netbeans69;

import com.alvero.plugin.netbeans69.a.ProfilerHook;
import com.alvero.plugin.netbeans70.IdeSession;

import org.junit.BeforeClass;

/**
 * The same queries as in NetBeans 7.0, answered by the NetBeans 6.9 module (SourceOpener).
 */
public class NavigationTest extends com.alvero.plugin.netbeans70.NavigationTest {

    @BeforeClass
    public static void start() throws Exception {
        ide = IdeSession.start("com/alvero/plugin/netbeans69/manifest.mf");
        handler = ProfilerHook.class.getName();
        innerNameLine = 25; // SourceOpener opens the method itself
    }
}
