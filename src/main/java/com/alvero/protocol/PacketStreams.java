package com.alvero.protocol;

import com.alvero.util.Preconditions;
import com.alvero.util.Strings;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Every packet starts with an 8-byte magic number and a 4-byte type, both big-endian as
 * DataOutputStream writes them, followed by type-specific data.
 */
public final class PacketStreams {
    /**
     * Both ends must use the same value; readResponse rejects any header that differs.
     */
    private static final long magicNumber = 0x75BCD15L;
    private static final int STRING_CHUNK_SIZE = 8192;

    private PacketStreams() { }

    public static void writeHeader(DataOutputStream stream, int packetType) throws IOException {
        writeLong(stream, magicNumber);
        writeInt(stream, packetType);
    }

    /**
     * Reads packet in response to a request packet.
     * Packet header must be followed with packet-specific data, whose format depends on the packet type.
     * Returns the type of header read. If ProtocolConstants.ERROR_PACKET is read, reads
     * the error message from remote party and throws ProtocolException.
     */
    public static int readResponse(DataInputStream stream, String errorMessage) throws IOException {
        long magicNumber = stream.readLong();
        if (PacketStreams.magicNumber != magicNumber) {
            throw new IOException("Invalid header magic number:" + magicNumber);
        }
        int packetType = stream.readInt();
        if (packetType == ProtocolConstants.ERROR_PACKET) {
            String errorString = readString(stream);
            // This prefix means the peer did not understand the request, so the caller's message
            // is attached. Any other error carries only the peer's text.
            if (errorString != null && errorString.startsWith("Unknown packet type:")) {
                throw new ProtocolException(errorMessage, errorString);
            } else {
                throw new ProtocolException(errorString);
            }
        } else {
            return packetType;
        }
    }

    /**
     * Reads single ACK packet from the remote party. Useful when sending yet another command and
     * only success/failure information is needed in return.
     *
     * Throws ProtocolException if the remote party responded with an error or with another packet type.
     *
     */
    public static void expectAck(DataInputStream stream) throws IOException {
        expectPacket(stream, ProtocolConstants.ACK_PACKET, ProtocolConstants.agentFailureMessage);
    }

    /**
     * Reads single packet from the remote party. Throws ProtocolException if remote party responded with error packet.
     *
     */
    public static void expectPacket(DataInputStream stream, int expectedPacketType, String errorMessage) throws IOException {
        // Error packets already throw inside readResponse; any other unexpected type throws here
        // with the caller's message.
        int packetType = readResponse(stream, errorMessage);
        if (packetType != expectedPacketType) {
            throw new ProtocolException(errorMessage, "Wrong packet type: " + packetType + ", expected " + expectedPacketType);
        }
    }

    public static void writeInt(DataOutputStream stream, int value) throws IOException {
        stream.writeInt(value);
    }

    public static int readInt(DataInputStream stream) throws IOException {
        return stream.readInt();
    }

    /**
     * Writes only the first count bytes of the array.
     */
    public static void writeBytes(DataOutputStream stream, byte[] bytes, int count) throws IOException {
        Preconditions.checkNotNull(bytes);
        stream.write(bytes, 0, count);
    }

    /**
     * May fill only part of the array; returns the number of bytes read, or -1 at end of stream.
     */
    public static int readBytes(DataInputStream stream, byte[] bytes) throws IOException {
        Preconditions.checkNotNull(bytes);
        return stream.read(bytes);
    }

    public static void writeLong(DataOutputStream stream, long value) throws IOException {
        stream.writeLong(value);
    }

    public static long readLong(DataInputStream stream) throws IOException {
        return stream.readLong();
    }

    /**
     * Wire format: 4-byte length, then UTF-8 bytes; length -1 stands for null. The length counts
     * bytes, not chars, so "é" is sent as length 2.
     */
    public static void writeString(DataOutputStream stream, String str) throws IOException {
        if (str == null) {
            stream.writeInt(-1);
        } else {
            byte[] bytes = Strings.toUtf8Bytes(str);
            stream.writeInt(bytes.length);
            for (byte b : bytes) {
                stream.writeByte(b);
            }
        }
    }

    /**
     * Returns null or string
     */
    public static String readString(DataInputStream stream) throws IOException {
        // length -1 marks a null string, any other negative length is an error
        int length = stream.readInt();
        if (length == -1) {
            return null;
        } else if (length < 0) {
            throw new ProtocolException(ProtocolConstants.responseDataErrorMessage,
                    "Negative string length: " + length);
        } else {
            ByteArrayOutputStream buffer;
            try {
                // Reading in chunks of at most 8192 bytes means memory grows only as data arrives,
                // so a bogus huge length hits end of stream instead of one large allocation.
                // Length 20000 reads 8192, 8192, then 3616.
                int chunkSize = Math.min(length, STRING_CHUNK_SIZE);
                buffer = new ByteArrayOutputStream(chunkSize);
                byte[] chunk = new byte[chunkSize];
                int remaining = length;
                while (remaining > 0) {
                    int n = Math.min(remaining, chunk.length);
                    // readFully throws EOFException if the stream ends before n bytes arrive.
                    stream.readFully(chunk, 0, n);
                    buffer.write(chunk, 0, n);
                    remaining -= n;
                }
            } catch (OutOfMemoryError e) {
                throw new ProtocolException(ProtocolConstants.responseDataErrorMessage,
                        "Cannot allocate " + length + " bytes");
            }
            // Length 0 yields an empty string, distinct from null.
            return buffer.toString("utf-8");
        }
    }

    /**
     * Reads non-null string
     */
    public static String readNonNullString(DataInputStream stream) throws IOException {
        String str = readString(stream);
        if (str == null) {
            throw new ProtocolException(ProtocolConstants.responseDataErrorMessage, "Unexpected null string");
        }
        return str;
    }

    public static void flush(DataOutputStream stream) throws IOException {
        stream.flush();
    }

}
