package com.alvero.plugin.netbeans6;

import com.alvero.ide.PluginServer;
import com.alvero.plugin.netbeans70.IdeSession;
import com.alvero.util.TempFiles;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ide.Ide;
import stubs.ui.ProfilerUiClient;

import static org.junit.Assert.*;

public class NavigationTest {
    private static Ide ide;

    @BeforeClass
    public static void start() throws Exception {
        ide = Session.start();
        ProfilerUiClient.v6 = true;
    }

    private static String query(String... args) throws Exception {
        return ProfilerUiClient.query(PluginServer.getPort(), args[0], java.util.Arrays.copyOfRange(args, 1, args.length));
    }

    @Test
    public void startingTheModuleStartsThePluginServerAndPatchesTheLoaders() throws Exception {
        assertTrue(new File(TempFiles.tempDirectory(), ".yjp_ide" + PluginServer.getPort()).isFile());
        assertEquals("reply 30001", query("ping"));
        // the Java, JSP and HTML loaders offer Profile right after Debug File
        for (String file : new String[] {"hello/src/demo/Hello.java", "web/web/index.jsp", "web/web/page.html"}) {
            assertTrue(Session.popup(IdeSession.project(file)).startsWith("Debug File, Profile with AlveRo"));
        }
    }

    /** The reply, and the line the editor then moves to. */
    private static String navigate(String... args) throws Exception {
        String reply = query(args);
        String line = IdeSession.nextEditorLine("Hello.java");
        return line.isEmpty() ? reply : reply + " " + line;
    }

    @Test
    public void opensTheClassMemberOrLineTheProfilerAsksFor() throws Exception {
        ide.run("open " + IdeSession.project("hello"));
        ide.run("main " + IdeSession.project("hello"));
        for (int i = 0; i < 100 && !query("class", "demo.Hello").equals("reply 31001 1"); i++) {
            Thread.sleep(300); // indexing
        }
        assertEquals("reply 31001 1 4", navigate("class", "demo.Hello", "count"));
        assertEquals("reply 31001 1 18", navigate("method", "demo.Hello", "greet", "java.lang.String", "int"));
        assertEquals("reply 33001 1 15", navigate("line", "demo.Hello", "15"));
        assertEquals("reply 31001 0", query("class", "demo.Nope"));
    }
}
