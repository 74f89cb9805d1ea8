/*
 * Starts the plug-in server with a RequestHandler that records each call in the shared calls list,
 * and talks to it over a local socket through PacketIO: a packet type, then each field written as
 * an int or a string. It checks the marker file the server leaves in the temp folder and the
 * replies to ping, class and method matching, line matching and source lookup. The 6.x server's
 * test uses send, query and port against its own server after setting port.
 */
package com.alvero.ideplugin;

import com.alvero.protocol.PacketIO;
import com.alvero.util.TempFiles;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class PluginServerTest {

    static final List<String> calls = new ArrayList<>();

    static class Handler implements RequestHandler {
        public boolean matchesClass(String className, String classLoaderName) {
            calls.add("class " + className);
            return className.equals("a.B");
        }

        public boolean matchesMethod(String className, String methodName, String[] paramTypes, String returnType, int lineNumber) {
            calls.add("method " + className + "." + methodName + Arrays.toString(paramTypes) + " " + lineNumber);
            return className.equals("a.B") && methodName.equals("run");
        }

        public boolean matchesLine(String className, int lineNumber) {
            calls.add("line " + className + ":" + lineNumber);
            return lineNumber == 7;
        }

        public String lookupSource(String className) {
            return className.equals("a.B") ? "/src/a/B.java" : null;
        }
    }

    /** The server the requests go to (other plug-in servers' tests set theirs). */
    public static int port;

    @BeforeClass
    public static void start() {
        PluginServer.start(new Handler());
        port = PluginServer.getPort();
    }

    /**
     * Opens a new connection for each request and returns its input stream for reading the reply.
     * Fields must be Integer or String, since anything else fails the cast; a null field is
     * written as a string.
     */
    public static DataInputStream send(int type, Object... fields) throws Exception {
        Socket socket = new Socket("127.0.0.1", port);
        // The ten-second read timeout stops a test from hanging if the server never answers.
        socket.setSoTimeout(10000);
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        PacketIO.writePacketType(out, type);
        for (Object field : fields) {
            if (field instanceof Integer) {
                PacketIO.writeInt(out, (Integer) field);
            } else {
                PacketIO.writeString(out, (String) field);
            }
        }
        PacketIO.flush(out);
        return new DataInputStream(socket.getInputStream());
    }

    /**
     * Asserts the reply's packet type and then reads its single int, which is 1 or 0 in these
     * tests.
     */
    public static int query(int type, int replyType, Object... fields) throws Exception {
        DataInputStream in = send(type, fields);
        assertEquals(replyType, PacketIO.readResponse(in, "failed"));
        return PacketIO.readInt(in);
    }

    @Test
    public void markerFileNamesThePortAndTheHandler() throws Exception {
        // The marker's name ends with the server's port, and its text starts with the handler's
        // class name followed by a space.
        File marker = new File(TempFiles.tempDirectory(), ".yjp_ide" + PluginServer.getPort());
        assertTrue(marker.isFile());
        assertTrue(new String(Files.readAllBytes(marker.toPath()), "utf-8").startsWith(Handler.class.getName() + " "));
    }

    @Test
    public void answersPingAndQueries() throws Exception {
        // A bare 30000 packet is answered with a 30001 reply.
        assertEquals(30001, PacketIO.readResponse(send(30000), "failed"));

        calls.clear();
        // After each miss the server drops the last $ part of the name, so a.B$C$1 is tried, then
        // a.B$C, then a.B, which matches and gives 1.
        assertEquals(1, query(31002, 31001, "a.B$C$1", null, null, null, 0, 0));
        assertEquals(Arrays.asList("class a.B$C$1", "class a.B$C", "class a.B"), calls);
        // x.Y has no $ part to drop, so a single miss gives 0.
        assertEquals(0, query(31002, 31001, "x.Y", null, null, null, 0, 0));

        calls.clear();
        assertEquals(1, query(31002, 31001, "a.B", null, "run", "void", 12, 2, "int", "java.lang.String[]"));
        assertEquals("method a.B.run[int, java.lang.String[]] 12", calls.get(0));

        assertEquals(1, query(33000, 33001, "a.B", 7));
        assertEquals(0, query(33000, 33001, "a.B", 8));

        // The source lookup replies with a string, which reads back as null when the handler
        // returns null.
        DataInputStream in = send(34000, "a.B");
        assertEquals(34001, PacketIO.readResponse(in, "failed"));
        assertEquals("/src/a/B.java", PacketIO.readString(in));
        in = send(34000, "x.Y");
        assertEquals(34001, PacketIO.readResponse(in, "failed"));
        assertNull(PacketIO.readString(in));
    }
}
