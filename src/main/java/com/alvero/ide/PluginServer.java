/*
 * Runs a loopback TCP server that answers lookup requests for classes, fields, methods and source
 * lines by delegating them to an IdeListener. start builds the server only when the IDE
 * integration config is present. The constructor binds an ephemeral port and publishes it in the
 * static port field, which AgentPathBuilder reads for the ideport option. It then starts a daemon
 * thread that serves one connection at a time. Each connection carries a single request: PacketIO
 * reads it, it is dispatched by packet type and answered with a response or error packet, and then
 * the connection is closed. A startup failure is kept as a message in the static error field
 * instead of being thrown.
 */
package com.alvero.ide;

import com.alvero.util.Assertions;
import com.alvero.util.TempFiles;
import com.alvero.protocol.PacketIO;
import com.alvero.protocol.ProtocolConstants;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public final class PluginServer {
    public static final String PLUGIN_NAME = "Acme Tracer 8.0.30 Plugin";

    private final IdeListener callback;

    /**
     * Stays null unless start fails, and isStarted reports true whenever it is null, including
     * before start is called.
     */
    private static String error;
    /**
     * Remains -1 until a socket is bound, and stays -1 when the configuration is missing.
     */
    private static int port = -1;

    /**
     * Any exception from construction, including the missing-configuration one, is reduced to its
     * localized message; the instance stays reachable through its listener thread.
     */
    public static void start(IdeListener callback) {
        try {
            new PluginServer(callback);
        } catch (Exception e) {
            error = e.getLocalizedMessage();
        }
    }

    private PluginServer(IdeListener callback) throws Exception {
        Assertions.requireNonNull(callback);
        this.callback = callback;
        final IdeIntegrationConfig ideSettings = IdeIntegrationConfig.loadConfig();
        if ((ideSettings != null) && ideSettings.isConfigured()) {
            // Port 0 lets the OS choose a free port, 50 is the backlog, and
            // InetAddress.getByName(null) yields the loopback address, so only local processes can
            // connect.
            final ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getByName(null));
            port = serverSocket.getLocalPort();
            Assertions.assertTrue(port > 0);
            startListener(serverSocket);

            // Done after the listener thread is started, so the port handed over here is already
            // accepting connections.
            TempFiles.createTempFile(".yjp_ide", port);
        } else {
            throw new Exception("No valid Acme Tracer plugin configuration settings are found.\n\n" +
                    "To correct the situation:\n1) Launch Acme Tracer\n2) Run \"Tools | Integrate with IDE...\"");
        }
    }

    private void startListener(final ServerSocket serverSocket) {
        Assertions.requireNonNull(serverSocket);
        final Thread thread = new Thread(new Runnable() {
            public void run() {
                // Connections are served strictly one after another on this single thread, and the
                // nested finally blocks close the input, output and socket in reverse order of
                // opening; an IOException ends only the current connection.
                while (true) {
                    try {
                        final Socket socket = serverSocket.accept();
                        try {
                            final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                            try {
                                final DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                                try {
                                    handleRequest(in, out);
                                } finally {
                                    in.close();
                                }
                            } finally {
                                out.close();
                            }
                        } finally {
                            socket.close();
                        }
                    } catch (IOException e) {
                        // ignore the failed connection and keep listening
                    }
                }
            }
        }, "YJP-Plugin-RequestListener");
        // As a daemon, the thread does not keep the JVM alive after other threads finish.
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    private void handleRequest(DataInputStream in, DataOutputStream out) throws IOException {
        // readResponse checks the magic header and throws on an error packet; only a normal type
        // reaches the switch.
        final int packetType = PacketIO.readResponse(in,
                "Communication with the plugin failed.\nPossible reason: the plugin is incompatible with the current version of the profiler.");
        switch (packetType) {
            case ProtocolConstants.PING_REQUEST:
                sendHandshake(out);
                break;
            case ProtocolConstants.CLASS_METHOD_REQUEST:
                handleMethodQuery(in, out);
                break;
            case ProtocolConstants.LINE_REQUEST:
                handleLineQuery(in, out);
                break;
            default:
                // An unrecognised type is answered with an error packet rather than by dropping
                // the connection, so the peer learns of the version mismatch.
                sendError(out, "Unknown packet type: " + packetType + ". Reason: plugin and profiler UI version mismatch");
                break;
        }
        // Pushes the buffered response out before the streams are closed.
        PacketIO.flush(out);
    }

    private static void sendHandshake(DataOutputStream out) throws IOException {
        PacketIO.writePacketType(out, ProtocolConstants.PING_RESPONSE);
    }

    private void handleMethodQuery(DataInputStream in, DataOutputStream out) throws IOException {
        // The wire order is class name, field name, method name, int count, then count
        // parameter-type strings; all four header values are read before any validation. The reply
        // is CLASS_METHOD_RESPONSE with 1 if found, else 0.
        final String classname = PacketIO.readString(in);
        final String fieldName = PacketIO.readString(in);
        final String methodName = PacketIO.readString(in);
        final int parameterCount = PacketIO.readInt(in);
        if (classname == null) {
            sendError(out, "classname is null");
            return;
        }
        if (parameterCount < 0) {
            sendError(out, "parameterCount: " + parameterCount);
            return;
        }
        final boolean available;
        // With no method name the parameter count is read but no parameter types follow; with a
        // method name exactly parameterCount non-null strings must follow.
        if (methodName == null) {
            available = callback.locateField(classname, fieldName);
        } else {
            final List<String> parameterTypeList = new ArrayList<String>();
            for (int i = 0; i < parameterCount; i++) {
                parameterTypeList.add(PacketIO.readNonNullString(in));
            }
            final String[] parameterTypes = parameterTypeList.toArray(new String[parameterTypeList.size()]);
            available = callback.locateMethod(classname, methodName, parameterTypes);
        }
        PacketIO.writePacketType(out, ProtocolConstants.CLASS_METHOD_RESPONSE);
        PacketIO.writeInt(out, available ? 1 : 0);
    }


    private void handleLineQuery(DataInputStream in, DataOutputStream out) throws IOException {
        // The body is a class name followed by an int line; a negative line is rejected and zero
        // is accepted.
        final String classname = PacketIO.readString(in);
        final int lineNumber = PacketIO.readInt(in);
        if (classname == null) {
            sendError(out, "classname is null");
            return;
        }
        if (lineNumber < 0) {
            sendError(out, "lineNumber: " + lineNumber);
            return;
        }
        final boolean available = callback.locateLine(classname, lineNumber);
        PacketIO.writePacketType(out, ProtocolConstants.LINE_RESPONSE);
        PacketIO.writeInt(out, available ? 1 : 0);
    }

    /**
     * An error packet is the usual header with ERROR_PACKET as its type, followed by the message;
     * on the reading side readResponse turns it into a ProtocolException.
     */
    private static void sendError(DataOutputStream out, String errorMessage) throws IOException {
        PacketIO.writePacketType(out, ProtocolConstants.ERROR_PACKET);
        PacketIO.writeString(out, errorMessage);
        PacketIO.flush(out);
    }

    public static String getError() {
        return error;
    }

    public static int getPort() {
        return port;
    }

    public static boolean isStarted() {
        return getError() == null;
    }
}
