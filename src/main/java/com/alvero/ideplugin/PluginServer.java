/*
 * Runs a small request server on the loopback interface, through which another local process
 * queries the IDE plugin. start binds a free port, serves connections on a daemon thread, and
 * writes a marker file in the temp directory; AgentOptions passes the same port to the agent
 * through getPort. Each connection carries one request: handlePacket reads its code and dispatches
 * to a handler. The handler reads the request fields, asks the RequestHandler given to start, and
 * writes a reply or error packet.
 */
package com.alvero.ideplugin;

import com.alvero.protocol.PacketIO;
import com.alvero.util.Preconditions;
import com.alvero.FileUtils;
import com.alvero.util.TempFiles;
import com.alvero.util.Versions;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.jetbrains.annotations.NotNull;

public final class PluginServer {

	public static final String PLUGIN_TITLE = "Examplesoft Java Profiler 2024.3-b152 Plugin";

    /**
     * Set by start before the listener thread begins; every query handler uses it.
     */
    private static RequestHandler requestHandler;

    /**
     * -1 until start has bound the socket.
     */
    private static int port = -1;

    public static void start(@NotNull RequestHandler handler) {
        requestHandler = handler;

		ServerSocket serverSocket;
		try {
			// Port 0 lets the OS choose a free port, the backlog is 50, and a null host name
			// resolves to the loopback address, so only local processes can connect.
			serverSocket = new ServerSocket(0 /* port */, 50, InetAddress.getByName(null));
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
		
		port = serverSocket.getLocalPort();
		if (port <= 0) {
			Preconditions.fail();
		}

		IdeLogger.logMessage("using port " + port);

		final ServerSocket ss = serverSocket;
		// Connections are served one at a time, each handling a single packet with a 30-second
		// read timeout. An IOException ends only that connection, and the loop goes on accepting.
		Thread serverThread = new Thread(() -> {
            while (true) {
                try {
                    try (Socket socket = ss.accept()) {
                        socket.setSoTimeout(30000);
                        try (DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()))) {
                            try (DataInputStream dis = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
                                handlePacket(dis, dos);
                            }
                        }
                    }
                } catch (IOException e) {
                    // Ignore
                }
            }
        }, "YJP-Plugin-RequestListener");
        // Marked as a daemon so the listener does not keep the JVM alive.
        serverThread.setDaemon(true);
        serverThread.setPriority(Thread.MIN_PRIORITY);
        serverThread.start();

        // A missing marker file is only logged; the listener started above keeps running.
        File markerFile = TempFiles.createTempFile(".yjp_ide", port);
        if (markerFile == null) {
            IdeLogger.logMessage("error: cannot create marker file in " + TempFiles.tempDirectory());
            return;
        }

        // The marker line holds the handler's class name and the version; write failures are
        // ignored.
        String line = handler.getClass().getName() + " " + Versions.getVersion() + "\n";
        try {
            FileUtils.appendFile(markerFile, line, 10);
        } catch (Exception e) {
            // Ignore
        }
    }

    private static void handlePacket(DataInputStream dis, DataOutputStream dos) throws IOException {
        // readResponse is given the message to report if the packet cannot be read.
        int packetCode = PacketIO.readResponse(dis,
            "Communication with the plugin failed.\n" +
            "Possible reason: the plugin is incompatible with the current version of the profiler.\n" +
            "Re-run IDE integration wizard from the profiler Welcome screen " +
                    "to ensure the latest plugin is installed."
        );
        // Each request code has its own reply type: 30000 to 30001, 31002 to 31001, 33000 to
        // 33001, 34000 to 34001. Unknown codes and invalid requests get type 0 with a message.
        switch (packetCode) {
            case 30000:
                sendAck(dos);
                break;
            case 31002:
                handleClassQuery(dis, dos);
                break;
            case 33000:
                handleLineQuery(dis, dos);
                break;
            case 34000:
                handleSourceQuery(dis, dos);
                break;
            default:
                sendError(dos, "Unknown packet type: " + packetCode + ". Reason: plugin and profiler UI version mismatch");
                break;
        }
        // Flushed here because the handlers write to a buffered stream.
        PacketIO.flush(dos);
    }

    private static void sendAck(DataOutputStream dos) throws IOException {
        PacketIO.writePacketType(dos, 30001);
    }

	/**
	 * Reads all fixed fields before validating, in the order the client must send them. Parameter
	 * type strings follow only when a method name is present, so a class-only query carries none.
	 */
	private static void handleClassQuery(DataInputStream dis, DataOutputStream dos) throws IOException {
        String className = PacketIO.readString(dis);
        String classLoaderDesc = PacketIO.readString(dis);
        String methodName = PacketIO.readString(dis);
        String returnType = PacketIO.readString(dis);
        int lineNumber = PacketIO.readInt(dis);
        int parameterCount = PacketIO.readInt(dis);

        if (className == null) {
            sendError(dos, "classname is null");
            return;
        }

        if (parameterCount < 0) {
            sendError(dos, "parameterCount: " + parameterCount);
            return;
        }

        boolean requestWatching;
        // A null method name means a class query using the given class loader; otherwise every
        // parameter type is read and the method is matched.
        if (methodName == null) {
            requestWatching = requestHandler.matchesClass(className, classLoaderDesc);
        } else {
            String[] parameters = new String[parameterCount];
            for (int i = 0; i < parameterCount; i++) {
                parameters[i] = PacketIO.readNonNullString(dis);
            }
            requestWatching = requestHandler.matchesMethod(className, methodName, parameters, returnType, lineNumber);
        }

        // On no match, enclosing classes are tried without a class loader by cutting at the last
        // '$' repeatedly. a.Outer$Inner$1 tries a.Outer$Inner and then a.Outer, while
        // a.Foo$$Lambda skips a.Foo$ and tries a.Foo.
        if (!requestWatching) {
			String name = className;
			while (true) {
				int index = name.lastIndexOf('$');
				if (index == -1) {
					break;
				}

				name = name.substring(0, index);
				if (!name.endsWith("$")) {
					requestWatching = requestHandler.matchesClass(name, null /* classLoaderDesc */);
                    if (requestWatching) {
				        break;
                    }
				}
			}
		}

        PacketIO.writePacketType(dos, 31001);
        // The int is 1 for a match and 0 otherwise.
        PacketIO.writeInt(dos, requestWatching ? 1 : 0);
    }

    private static void handleLineQuery(DataInputStream dis, DataOutputStream dos) throws IOException {
        String className = PacketIO.readString(dis);
        int lineNumber = PacketIO.readInt(dis);

        if (className == null) {
            sendError(dos, "classname is null");
            return;
        }

        // A line number of 0 passes; only negative values are rejected.
        if (lineNumber < 0) {
            sendError(dos, "lineNumber: " + lineNumber);
            return;
        }

        boolean isWatchpoint = requestHandler.matchesLine(className, lineNumber);

        PacketIO.writePacketType(dos, 33001);
        PacketIO.writeInt(dos, isWatchpoint ? 1 : 0);
    }

    private static void handleSourceQuery(DataInputStream dis, DataOutputStream dos) throws IOException {
        String qualifiedClassName = PacketIO.readNonNullString(dis);
        // lookupSource may return null, and that value is written as the reply string unchanged.
        String sourcePath = requestHandler.lookupSource(qualifiedClassName);
        PacketIO.writePacketType(dos, 34001);
        PacketIO.writeString(dos, sourcePath);
    }

    /**
     * An error reply is packet type 0 plus a message, flushed at once so the handler can return
     * early.
     */
    private static void sendError(@NotNull DataOutputStream dos, @NotNull String message) throws IOException {
        PacketIO.writePacketType(dos, 0);
        PacketIO.writeString(dos, message);
        PacketIO.flush(dos);
    }

    public static int getPort() {
        return port;
    }
}
