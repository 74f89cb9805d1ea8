/*
 * Stand-in for the profiler UI's side of the IDE plug-in protocol: it finds the port the plug-in
 * server announces in its marker file, sends one navigation query per connection through the
 * project's own packet classes and prints each reply.
 *
 *   ProfilerUiClient [--port N] ping
 *   ProfilerUiClient [--port N] class <className> [fieldName]
 *   ProfilerUiClient [--port N] method <className> <methodName> [parameterType...] [--line N]
 *   ProfilerUiClient [--port N] line <className> <line>
 *   ProfilerUiClient [--port N] source <className>
 * With --v6 (before the command) it speaks as the profiler UI of the NetBeans 6.x plug-ins: a class
 * or method query is packet 31000 (class, field, method, parameter count, parameter types).
 */
package stubs.ui;

import com.alvero.protocol.PacketIO;
import com.alvero.protocol.ProtocolException;
import com.alvero.util.TempFiles;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;

public final class ProfilerUiClient {
    private static final String MARKER_PREFIX = ".yjp_ide";
    private static final String MESSAGE = "Communication with the plugin failed.";

    public static void main(String[] args) throws IOException {
        int port = -1;
        int i = 0;
        if (args.length >= 2 && args[0].equals("--port")) {
            port = Integer.parseInt(args[1]);
            i = 2;
        }
        boolean v6 = i < args.length && args[i].equals("--v6");
        if (v6) {
            i++;
        }
        if (i >= args.length) {
            System.err.println("usage: ProfilerUiClient [--port N] ping | class <class> [field] | method <class> <method> [paramType...] [--line N]"
                    + " | line <class> <line> | source <class>");
            System.exit(2);
        }
        if (port < 0) {
            port = portFromNewestMarker();
            if (port < 0) {
                System.out.println("error: no marker file " + MARKER_PREFIX + "<port> found");
                System.exit(1);
            }
        }
        String command = args[i];
        String[] rest = Arrays.copyOfRange(args, i + 1, args.length);
        try {
            System.out.println(query(port, v6, command, rest));
        } catch (ProtocolException e) {
            System.out.println("error: " + e.getMessage() + (e.getCause() != null ? " (" + e.getCause().getMessage() + ")" : ""));
            System.exit(1);
        }
    }

    /** The port is the number after the prefix in the newest marker file's name. */
    static int portFromNewestMarker() {
        File newest = null;
        for (File f : TempFiles.listTempFiles(MARKER_PREFIX)) {
            String suffix = f.getName().substring(MARKER_PREFIX.length());
            if (suffix.matches("[0-9]+") && (newest == null || f.lastModified() > newest.lastModified())) {
                newest = f;
            }
        }
        return newest == null ? -1 : Integer.parseInt(newest.getName().substring(MARKER_PREFIX.length()));
    }

    public static String query(int port, String command, String[] args) throws IOException {
        return query(port, false, command, args);
    }

    public static String query(int port, boolean v6, String command, String[] args) throws IOException {
        try (Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), port)) {
            socket.setSoTimeout(60000);
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            switch (command) {
                case "ping": {
                    PacketIO.writePacketType(out, 30000);
                    PacketIO.flush(out);
                    return "reply " + PacketIO.readResponse(in, MESSAGE);
                }
                case "class":
                    writeClassQuery(out, v6, args[0], args.length > 1 ? args[1] : null, null, new String[0], -1);
                    return readIntReply(in);
                case "method":
                    int n = args.length;
                    int line = n > 3 && args[n - 2].equals("--line") ? Integer.parseInt(args[n - 1]) : -1;
                    writeClassQuery(out, v6, args[0], null, args[1], Arrays.copyOfRange(args, 2, line < 0 ? n : n - 2), line);
                    return readIntReply(in);
                case "line": {
                    PacketIO.writePacketType(out, 33000);
                    PacketIO.writeString(out, args[0]);
                    PacketIO.writeInt(out, Integer.parseInt(args[1]));
                    PacketIO.flush(out);
                    return readIntReply(in);
                }
                case "source": {
                    PacketIO.writePacketType(out, 34000);
                    PacketIO.writeString(out, args[0]);
                    PacketIO.flush(out);
                    int type = PacketIO.readResponse(in, MESSAGE);
                    return "reply " + type + " " + PacketIO.readString(in);
                }
                default:
                    throw new IllegalArgumentException("unknown command: " + command);
            }
        }
    }

    private static void writeClassQuery(DataOutputStream out, boolean v6, String className, String fieldName, String methodName,
                                        String[] parameterTypes, int line) throws IOException {
        PacketIO.writePacketType(out, v6 ? 31000 : 31002);
        PacketIO.writeString(out, className);
        PacketIO.writeString(out, fieldName); // the field of a class query
        PacketIO.writeString(out, methodName);
        if (!v6) {
            PacketIO.writeString(out, null);  // return type
            PacketIO.writeInt(out, line);     // -1: unknown
        }
        PacketIO.writeInt(out, parameterTypes.length);
        for (String type : parameterTypes) {
            PacketIO.writeString(out, type);
        }
        PacketIO.flush(out);
    }

    private static String readIntReply(DataInputStream in) throws IOException {
        int type = PacketIO.readResponse(in, MESSAGE);
        return "reply " + type + " " + PacketIO.readInt(in);
    }
}
