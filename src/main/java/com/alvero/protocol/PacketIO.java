/*
 * Reads and writes the framed binary protocol used by the IDE plugin server and the profiled
 * application. Each packet starts with a long magic value and an int type, which writePacketType
 * writes and readResponse checks. Bodies are sequences of big-endian ints, longs and
 * length-prefixed UTF-8 strings. On read, an error packet is turned into a ProtocolException, so
 * callers of readResponse and expectPacket see only normal packet types.
 */
package com.alvero.protocol;

import com.alvero.util.Assertions;
import com.alvero.util.Strings;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public final class PacketIO {
    private static final long MAGIC = 123456789L;

    private PacketIO() {
    }

    public static void writePacketType(DataOutputStream out, final int type) throws IOException {
        writeLong(out, MAGIC);
        writeInt(out, type);
    }

    /**
     * The caller's message is used only when the peer reports an unknown packet type, so a version
     * mismatch shows the caller's explanation with the peer's text as cause; other error packets
     * carry only the peer's text.
     */
    public static int readResponse(DataInputStream in, String message) throws IOException {
        long magic = in.readLong();
        if (MAGIC != magic) {
            throw new IOException("Invalid header magic number:" + magic);
        }
        final int packetType = in.readInt();
        // packet type 0 carries an error message
        if (packetType == ProtocolConstants.ERROR_PACKET) {
            String details = readString(in);
            if (details != null && details.startsWith("Unknown packet type:")) {
                throw new ProtocolException(message, details);
            }
            throw new ProtocolException(details);
        }
        return packetType;
    }

    public static void expectAck(DataInputStream in) throws IOException {
        expectPacket(in, ProtocolConstants.ACK_PACKET,
                "Communication with the profiled application failed.\n" +
                        "The profiled application has been started with profiler agent\n" +
                        "incompatible with the current version of the profiler.");
    }

    public static void expectPacket(DataInputStream in, final int expected,
                                    String message) throws IOException {
        // An error packet has already thrown inside readResponse before the comparison with the
        // expected type.
        final int result = readResponse(in, message);
        if (result != expected) {
            throw new ProtocolException(message,
                    "Wrong packet type: " + result + ", expected " + expected);
        }
    }

    public static void writeInt(DataOutputStream out, int value) throws IOException {
        out.writeInt(value);
    }

    public static int readInt(DataInputStream in) throws IOException {
        return in.readInt();
    }

    public static void writeBytes(DataOutputStream out, byte[] bytes, int count) throws IOException {
        Assertions.requireNonNull(bytes);
        out.write(bytes, 0, count);
    }

    public static int readBytes(DataInputStream in, byte[] into) throws IOException {
        Assertions.requireNonNull(into);
        // A single read may fill fewer than into.length bytes; it returns the count read, or -1 at
        // end of stream.
        return in.read(into);
    }

    public static void writeLong(DataOutputStream out, long value) throws IOException {
        out.writeLong(value);
    }

    public static long readLong(DataInputStream in) throws IOException {
        return in.readLong();
    }

    public static void writeString(DataOutputStream out, String value) throws IOException {
        // A length of -1 marks null, while an empty string writes length 0 and no bytes, so null
        // and "" stay distinct; "é" is written as length 2 followed by its two UTF-8 bytes.
        if (value == null) {
            out.writeInt(-1);
        } else {
            byte[] bytes = Strings.toUtf8Bytes(value);
            out.writeInt(bytes.length);
            for (int i = 0; i < bytes.length; i++) {
                out.writeByte(bytes[i]);
            }
        }
    }

    public static String readString(DataInputStream in) throws IOException {
        final int strLength = in.readInt();
        // Only -1 means null; any other negative length is rejected as corrupt data.
        if (strLength == -1) {
            return null;
        }
        if (strLength < 0) {
            throw new ProtocolException("Communication with failed.\n" +
                    "The response contains incorrect data.",
                    "Negative string length: " + strLength);
        }
        final byte[] bytes;
        try {
            // Reading in chunks of at most 8192 bytes means memory grows only as bytes actually
            // arrive, not from the claimed length alone. For example, a length of 20000 with full
            // reads takes 8192, 8192, then 3616. A short read just loops again, and end of stream
            // raises EOFException.
            final int chunkSize = Math.min(strLength, 8192);
            final ByteArrayOutputStream collected = new ByteArrayOutputStream(chunkSize);
            final byte[] buffer = new byte[chunkSize];
            int remaining = strLength;
            while (remaining > 0) {
                final int read = in.read(buffer, 0, Math.min(remaining, buffer.length));
                if (read < 0) {
                    throw new EOFException();
                }
                collected.write(buffer, 0, read);
                remaining -= read;
            }
            bytes = collected.toByteArray();
        } catch (OutOfMemoryError e) {
            throw new ProtocolException("Communication with failed.\n" +
                    "The response contains incorrect data.",
                    "Cannot allocate " + strLength + " bytes");
        }
        return new String(bytes, "utf-8");
    }

    public static String readNonNullString(DataInputStream in) throws IOException {
        final String s = readString(in);
        if (s == null) {
            throw new ProtocolException("Communication with failed.\n" +
                    "The response contains incorrect data.", "Unexpected null string");
        }
        return s;
    }

    public static void flush(DataOutputStream out) throws IOException {
        out.flush();
    }
}
