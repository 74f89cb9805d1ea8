package com.alvero.plugin.netbeans69;

import com.alvero.ide.PluginServer;
import com.alvero.plugin.netbeans70.IdeSession;
import com.alvero.protocol.ProtocolException;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ui.ProfilerUiClient;

import static org.junit.Assert.*;

/**
 * The same queries as in NetBeans 7.0, in the 6.x plug-ins' form (its release's plug-in server),
 * answered by the NetBeans 6.9 module (SourceOpener).
 */
public class NavigationTest extends com.alvero.plugin.netbeans70.NavigationTest {

    @BeforeClass
    public static void start() throws Exception {
        ide = IdeSession.start("com/alvero/plugin/netbeans69/manifest.mf");
        port = PluginServer::getPort;
        v6 = true;
        handler = null;
        innerNameLine = 25; // SourceOpener opens the method itself
    }

    @Test
    public void theNewerQueryFormIsRefused() throws Exception {
        // The 6.9 server knows only the 6.x form. false sends the newer form, whose packet type
        // 31002 is rejected, and that rejection arrives as the cause of ProtocolException.
        try {
            ProfilerUiClient.query(PluginServer.getPort(), false, "class", new String[] {"demo.Hello"});
            fail();
        } catch (ProtocolException e) {
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().startsWith("Unknown packet type: 31002"));
        }
    }
}
