package com.alvero.plugin.netbeans6;

import com.alvero.ide.PluginServer;
import com.alvero.plugin.netbeans70.IdeSession;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The same queries as in NetBeans 7.0, in the 6.x plug-ins' form, answered by the NetBeans 6 module
 * (SourceOpener); its start also puts Profile into the Java, JSP and HTML files' popup menus.
 */
public class NavigationTest extends com.alvero.plugin.netbeans70.NavigationTest {

    @BeforeClass
    public static void start() throws Exception {
        // The inherited static fields must be set before the 7.0 tests run. The port is taken from
        // PluginServer each time it is used.
        ide = Session.start();
        port = PluginServer::getPort;
        v6 = true;
        handler = null;
        innerNameLine = 25; // SourceOpener opens the method itself
        // SourceOpener looks in the main project's sources
        ide.run("open " + IdeSession.project("hello"));
        ide.run("main " + IdeSession.project("hello"));
    }

    @Test
    public void theLoadersOfferProfileRightAfterDebugFile() throws Exception {
        for (String file : new String[] {"hello/src/demo/Hello.java", "web/web/index.jsp", "web/web/page.html"}) {
            // Profile must sit straight after Debug File in every loader's popup, for Java, JSP
            // and HTML alike.
            assertTrue(Session.popup(IdeSession.project(file)).startsWith("Debug File, Profile with AlveRo"));
        }
    }
}
