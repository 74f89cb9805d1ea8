/*
 * Runs a loopback TCP listener that answers profiler UI requests by asking the installed
 * PluginHandler to open a class member, a method or a source line. start binds an ephemeral port
 * and stores it in static state that getPort reads. It then starts a daemon thread that accepts
 * one connection at a time. Each connection carries one request: handleRequest reads the header,
 * dispatches on the packet type, writes a single response and flushes, and then the streams and
 * socket are closed. The handler field is set at the start of start, before any request can
 * arrive.
 */
package com.alvero.launcher;

import com.alvero.ProfilerEnv;
import com.alvero.protocol.PacketStreams;
import com.alvero.protocol.ProtocolConstants;
import com.alvero.util.Preconditions;
import com.alvero.util.TempFiles;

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
    public static final String pluginName = ProfilerEnv.productTitle +" Plugin";
    private static PluginHandler handler;
    /**
     * Stays -1 until start has bound the socket.
     */
    private static int port = -1;

    public static void start(final PluginHandler handler) {
        Preconditions.checkNotNull(handler);
        PluginServer.handler = handler;
        final ServerSocket serverSocket;
        try {
            // Port 0 lets the OS pick a free port, the backlog is 50, and getByName(null) yields
            // the loopback address, so only local clients can connect.
            serverSocket = new ServerSocket(0, 50, InetAddress.getByName(null));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        port = serverSocket.getLocalPort();
        Preconditions.check(port > 0);
        Thread thread = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        // accept blocks, and each connection is fully served and closed before the
                        // next accept, so requests are handled one after another on this thread.
                        Socket socket = serverSocket.accept();
                        try {
                            DataOutputStream output =
                                    new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                            try {
                                DataInputStream input =
                                        new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                                try {
                                    handleRequest(input, output);
                                } finally {
                                    input.close();
                                }
                            } finally {
                                output.close();
                            }
                        } finally {
                            socket.close();
                        }
                    } catch (IOException e) {
                        // ignored, keep waiting for the next connection
                    }
                }
            }
        }, "YJP-Plugin-RequestListener");
        // Daemon status keeps this endless loop from holding the JVM open at exit.
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        // Runs last, once the port is known and the listener thread has started.
        TempFiles.createTempFile(TempFiles.IDE_TEMP_DIR_NAME, port);
    }

    private static void handleRequest(DataInputStream input, DataOutputStream output) throws IOException {
        String errorMessage = ProtocolConstants.pluginFailureMessage;
        // readResponse throws IOException on a wrong magic number and ProtocolException on an
        // incoming ERROR_PACKET; neither path writes a reply.
        int packetType = PacketStreams.readResponse(input, errorMessage);
        switch (packetType) {
            case ProtocolConstants.PING_REQUEST:
                sendSuccess(output);
                break;
            case ProtocolConstants.CLASS_METHOD_REQUEST:
                handleMethodCheck(input, output);
                break;
            case ProtocolConstants.LINE_REQUEST:
                handleLineCheck(input, output);
                break;
            default:
                // The message starts with "Unknown packet type:", which PacketStreams.readResponse
                // recognises and pairs with its caller's error message.
                sendError(output, "Unknown packet type: " + packetType +
                        ". Reason: plugin and profiler UI version mismatch");
                break;
        }
        // sendError already flushes; this flush sends the success responses, which are only
        // buffered until now.
        PacketStreams.flush(output);
    }

    private static void sendSuccess(DataOutputStream output) throws IOException {
        // A ping reply is the header alone, with no body.
        PacketStreams.writeHeader(output, ProtocolConstants.PING_RESPONSE);
    }

    private static void handleMethodCheck(DataInputStream input, DataOutputStream output) throws IOException {
        // All four fields are read before validation. If validation fails early, the rest of the
        // request is left unread, which is harmless because the connection serves only this
        // request.
        String className = PacketStreams.readString(input);
        String memberName = PacketStreams.readString(input);
        String methodName = PacketStreams.readString(input);
        int parameterCount = PacketStreams.readInt(input);
        if (className == null) {
            sendError(output, "classname is null");
            return;
        }
        if (parameterCount < 0) {
            sendError(output, "parameterCount: " + parameterCount);
            return;
        }
        boolean result;
        // A null methodName selects openMember; parameterCount is still read, but no parameter
        // strings are consumed.
        if (methodName == null) {
            result = handler.openMember(className, memberName);
        } else {
            List<String> parameterTypeList = new ArrayList<String>();
            // Example: methodName "run" with parameterCount 2 reads two more strings; a null among
            // them makes readNonNullString throw, and no response is written.
            for (int i = 0; i < parameterCount; i++) {
                parameterTypeList.add(PacketStreams.readNonNullString(input));
            }
            String[] parameterTypes = parameterTypeList.toArray(new String[parameterTypeList.size()]);
            result = handler.openMethod(className, methodName, parameterTypes);
        }
        PacketStreams.writeHeader(output, ProtocolConstants.CLASS_METHOD_RESPONSE);
        // The body is 1 when the handler reported success and 0 otherwise.
        PacketStreams.writeInt(output, result ? 1 : 0);
    }

    private static void handleLineCheck(DataInputStream input, DataOutputStream output) throws IOException {
        String className = PacketStreams.readString(input);
        int lineNumber = PacketStreams.readInt(input);
        if (className == null) {
            sendError(output, "classname is null");
            return;
        }
        // Zero is accepted; only negative line numbers are rejected.
        if (lineNumber < 0) {
            sendError(output, "lineNumber: " + lineNumber);
            return;
        }
        boolean result = handler.openLine(className, lineNumber);
        PacketStreams.writeHeader(output, ProtocolConstants.LINE_RESPONSE);
        PacketStreams.writeInt(output, result ? 1 : 0);
    }

    private static void sendError(DataOutputStream output, String message) throws IOException {
        // An error packet is the header followed by the message as a length-prefixed UTF-8 string.
        PacketStreams.writeHeader(output, ProtocolConstants.ERROR_PACKET);
        PacketStreams.writeString(output, message);
        PacketStreams.flush(output);
    }

    public static int getPort() {
        return port;
    }

}
