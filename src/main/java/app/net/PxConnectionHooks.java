/*
 * Implements the program's connection protocol. A client proves itself by sending the CRC32 of a
 * fixed greeting, and the server answers with a boolean. Each payload is serialized, deflated only
 * when that shrinks it, and sent as an int size, a compressed flag, the byte array and, when a
 * digest is given, the array's CRC32; reading undoes the same steps in the same order. A server
 * session echoes every request, and registered sockets get the idle timeout and are closed by a
 * shutdown hook.
 */
package app.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.Checksum;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.SSLSocket;

/** The program's connection hooks */
public class PxConnectionHooks implements ConnectionHooks {
    private static final String GREETING = "app.net PxTcpClientServer handshake";
    /**
     * Concurrent because pool threads add and remove sockets while the shutdown hook may iterate
     * the set.
     */
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    /**
     * Read only in registerSocket, so a change affects only sockets registered afterwards.
     */
    private long idleTimeout = 0;

    PxConnectionHooks() {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            for (Socket s : sockets)
                try {
                    s.close();
                } catch (IOException e) {
                    Boot.logException(e);
                }
        }));
    }

    /** Returns the checksum of the greeting that both sides share */
    static long greeting(Checksum dig) {
        // The digest is not reset, so callers pass a fresh CRC32; client and server both do, so
        // their values agree.
        dig.update(GREETING.getBytes(StandardCharsets.UTF_8));
        return dig.getValue();
    }

    @Override
    public Object exchangeObject(int channelId, ObjectInputStream ois, ObjectOutputStream oos, Object wrappedOutput) {
        return exchangeChecksummedObject(channelId, ois, oos, wrappedOutput, null);
    }

    /** Writes wrappedOutput, with its checksum unless digest is null, and returns the peer's object */
    @Override
    public Object exchangeChecksummedObject(int channelId, ObjectInputStream ois, ObjectOutputStream oos, Object wrappedOutput,
            Checksum digest) {
        CompressedData cd = (CompressedData) wrappedOutput;
        try {
            // The order int, boolean, array, optional long must match read exactly, or the peer's
            // stream falls out of step.
            oos.writeInt(cd.getUncompressedSize());
            oos.writeBoolean(cd.getIsCompressed());
            oos.writeObject(cd.getData());
            if (digest != null)
                oos.writeLong(checksum(digest, cd.getData()));
            oos.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return read(ois, digest);
    }

    private Object read(ObjectInputStream ois, Checksum digest) {
        try {
            // The size is unused but must still be consumed to reach the flag.
            ois.readInt(); // the uncompressed size
            boolean compressed = ois.readBoolean();
            byte[] data = (byte[]) ois.readObject();
            // Both sides must agree on whether a checksum follows, or the long is missing or left
            // unread in the stream.
            if (digest != null && ois.readLong() != checksum(digest, data))
                throw new StreamCorruptedException("Checksum mismatch");
            InputStream in = new ByteArrayInputStream(data);
            // The payload bytes hold a separate serialization stream, opened through objectInput
            // so the optional filter covers it too.
            return PxTcpClientServer.objectInput(compressed ? new InflaterInputStream(in) : in).readObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            // Wrapping as InvalidClassException keeps every failure an IOException once callers
            // unwrap the UncheckedIOException.
            throw new UncheckedIOException(new InvalidClassException(e.getMessage()));
        }
    }

    private static long checksum(Checksum digest, byte[] data) {
        digest.reset();
        digest.update(data);
        return digest.getValue();
    }

    @Override
    public boolean verifyHandshake(int channelId, ObjectOutputStream oos, ObjectInputStream ois, InetAddress ia, String description,
            Checksum dig) {
        try {
            // On a mismatch false is still sent before returning, so the client reads the result
            // before the connection closes.
            boolean verified = ois.readLong() == greeting(dig);
            oos.writeBoolean(verified);
            oos.flush();
            return verified;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void setIdleTimeout(long timeoutMillis) {
        this.idleTimeout = timeoutMillis;
    }

    /** Serializes the output and deflates it; the data stays raw unless deflating made it smaller */
    @Override
    public Object wrapPayload(int channelId, Object output) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(raw); DeflaterOutputStream dos = new DeflaterOutputStream(deflated)) {
            oos.writeObject(output);
            // Flushing first puts every serialized byte in raw; closing the DeflaterOutputStream
            // at the end of the try finishes the deflate stream before its size is compared.
            oos.flush();
            raw.writeTo(dos);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Ties stay raw. The string hello serializes to 12 bytes, which deflating with its framing
        // cannot beat, so it is sent raw.
        boolean smaller = deflated.size() < raw.size();
        CompressedData cd = new CompressedData(raw.size(), (smaller ? deflated : raw).toByteArray());
        cd.setIsCompressed(smaller);
        return cd;
    }

    /** Answers each request with the same object until the client closes or the idle timeout ends it */
    @Override
    public void runSession(int channelId, ObjectOutputStream oos, ObjectInputStream ois, InetAddress ia, String description, Socket s) {
        Checksum digest = new CRC32();
        // The first request is read on its own; each loop then echoes the last request and reads
        // the next. Only an exception, such as end of stream, a checksum mismatch or a read
        // timeout, leaves the loop.
        Object request = read(ois, digest);
        while (true)
            request = exchangeChecksummedObject(channelId, ois, oos, wrapPayload(channelId, request), digest);
    }

    @Override
    public boolean isTlsSocket(SSLSocket ss) {
        // getSession runs the TLS handshake if it has not happened yet; a failed one gives a
        // session whose protocol is NONE, so this returns false.
        return ss.getSession().getProtocol().startsWith("TLS");
    }

    @Override
    public boolean isAllowedAddress(int channelId, InetAddress ia) {
        String allow = System.getProperty("app.net.allow");
        // Unset allows every address; otherwise the textual address must equal one comma-separated
        // entry exactly, with no spaces trimmed.
        return allow == null || Arrays.asList(allow.split(",")).contains(ia.getHostAddress());
    }

    @Override
    public void registerSocket(Socket socket) {
        try {
            // A timeout of 0 disables it; a positive one makes a blocked read throw
            // SocketTimeoutException.
            socket.setSoTimeout((int) idleTimeout);
        } catch (SocketException e) {
            throw new UncheckedIOException(e);
        }
        sockets.add(socket);
    }

    @Override
    public void unregisterSocket(Socket socket) {
        sockets.remove(socket);
    }
}
