package com.alvero.plugin.netbeans70;

import com.alvero.ideplugin.PluginServer;
import com.alvero.util.TempFiles;

import java.io.File;
import java.nio.file.Files;
import java.util.function.IntSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ide.Ide;
import stubs.ui.ProfilerUiClient;

import static org.junit.Assert.*;

/**
 * The fields are protected static so that a subclass can set the handler, port, query style and
 * expected line before the tests run.
 */
public class NavigationTest {
    protected static Ide ide;
    /** The request handler the module starts the plug-in server with, named in the marker file (null: an empty marker file). */
    protected static String handler = "com.alvero.plugin.netbeans70.source.SourceNavigator";
    /** The plug-in server's port, and whether it takes the 6.x plug-ins' class and method queries. */
    protected static IntSupplier port = PluginServer::getPort;
    protected static boolean v6;
    /** Where a method query with a line number opens Hello.Inner.name(): at that line. */
    protected static int innerNameLine = 27;

    @BeforeClass
    public static void start() throws Exception {
        ide = IdeSession.start();
    }

    private static String query(String... args) throws Exception {
        // The first argument is the query kind, such as class, method or line; the rest are its
        // arguments.
        return ProfilerUiClient.query(port.getAsInt(), v6, args[0], java.util.Arrays.copyOfRange(args, 1, args.length));
    }

    @Test
    public void loadingTheModuleStartsThePluginServer() throws Exception {
        // The marker is named after the port, e.g. ".yjp_ide10001" for port 10001.
        File marker = new File(TempFiles.tempDirectory(), ".yjp_ide" + port.getAsInt());
        String text = new String(Files.readAllBytes(marker.toPath()), "utf-8");
        // The marker must start with the handler's class name and a space, or be empty when
        // handler is null.
        assertTrue(text, handler == null ? text.isEmpty() : text.startsWith(handler + " "));
        assertEquals("reply 30001", query("ping"));
    }

    /** The reply, and the line the editor then moves to (each place below is on another line). */
    private static String navigate(String... args) throws Exception {
        return IdeSession.shown(query(args));
    }

    @Test
    public void opensTheClassMemberOrLineTheProfilerAsksFor() throws Exception {
        ide.run("open " + IdeSession.project("hello"));
        // Waits up to 100 × 300 ms, about 30 s, for indexing, until the class lookup finds one
        // match.
        for (int i = 0; i < 100 && !query("class", "demo.Hello").equals("reply 31001 1"); i++) {
            Thread.sleep(300); // indexing
        }
        // The expected numbers are lines of stubs/projects/hello/src/demo/Hello.java; editing that
        // file moves them. Two targets in a row on the same line would be seen as no move.
        assertEquals("reply 31001 1 3", navigate("class", "demo.Hello"));
        assertEquals("reply 31001 1 4", navigate("class", "demo.Hello", "count"));
        assertEquals("reply 31001 1 18", navigate("method", "demo.Hello", "greet", "java.lang.String", "int"));
        assertEquals("reply 31001 1 10", navigate("method", "demo.Hello", "<init>", "int"));
        assertEquals("reply 31001 1 " + innerNameLine, navigate("method", "demo.Hello$Inner", "name", "--line", "27"));
        // Line queries answer with 33001 instead of the 31001 of class and method queries.
        assertEquals("reply 33001 1 15", navigate("line", "demo.Hello", "15"));
        assertEquals("reply 33001 1 26", navigate("line", "demo.Hello$Inner", "26"));
        // An unknown class finds nothing, so the editor does not move and plain query is used.
        assertEquals("reply 31001 0", query("class", "demo.Nope"));
    }
}
