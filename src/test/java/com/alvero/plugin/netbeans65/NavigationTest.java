package com.alvero.plugin.netbeans65;

import com.alvero.ide.PluginServer;
import com.alvero.plugin.netbeans70.IdeSession;

import org.junit.BeforeClass;

/**
 * The same queries as in NetBeans 7.0, in the 6.x plug-ins' form, answered by the NetBeans 6.5
 * module (SourceOpener: the sources the Java support has scanned).
 */
public class NavigationTest extends com.alvero.plugin.netbeans70.NavigationTest {

    @BeforeClass
    public static void start() throws Exception {
        // Fills the inherited fields for the 6.x query form before the 7.0 tests run. handler is
        // null here.
        ide = IdeSession.start("com/alvero/plugin/netbeans65/manifest.mf");
        port = PluginServer::getPort;
        v6 = true;
        handler = null;
        innerNameLine = 25; // the method itself is opened
    }
}
