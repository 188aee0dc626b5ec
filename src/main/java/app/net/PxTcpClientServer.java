/*
 * Runs both the server and the client side of the connection protocol. A listener thread per
 * server socket accepts connections and hands each to a handshake task on one shared pool;
 * processConnection then checks the connection and runs its session. The per-channel executors,
 * the hooks and the request counter are static state shared by all connections. send is the
 * client, and hook failures arrive as UncheckedIOException and are unwrapped into their
 * IOException.
 */
package app.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** The core network engine, and the client's steps */
public class PxTcpClientServer {
    static int socketBufferSize = 8192;
    static ObjectStreamFactory objectStreamFactory = new ObjectStreamFactory();
    static ConnectionHooks hooks = new PxConnectionHooks();
    /**
     * One executor per channel id, made lazily; tests may put their own entry before first use.
     */
    static final Map<Integer, TaskExecutor> executors = new ConcurrentHashMap<>();
    /**
     * Handshakes of all channels share this pool, since the channel is not yet known when a
     * connection is accepted.
     */
    private static final TaskExecutor handshakes = new TaskExecutor();
    private static final AtomicInteger requests = new AtomicInteger();

    /** Accepts connections on a thread of its own and hands each to a ConnectionHandshakeTask */
    public static void listen(ServerSocket ss, String description) {
        Boot.log(description + " listening on " + ss.getLocalSocketAddress());
        new Thread(() -> {
            try {
                // Loops until accept throws, such as when the socket closes; the error is logged
                // and the thread ends.
                while (true) {
                    Socket s = ss.accept();
                    handshakes.submit(description + " handshake", new ConnectionHandshakeTask(s, s.getInetAddress(), description));
                }
            } catch (IOException e) {
                Boot.logException(e);
            }
        }, description + " listener").start();
    }

    /** Returns the channel's executor, made on first use */
    public static TaskExecutor executorFor(int channelId) {
        // computeIfAbsent on a ConcurrentHashMap is atomic, so racing first uses of a channel
        // still share one executor.
        return executors.computeIfAbsent(channelId, k -> new TaskExecutor());
    }

    public static void incrementRequests() {
        requests.incrementAndGet();
    }

    public static void decrementRequests() {
        requests.decrementAndGet();
    }

    public static void beforeSocketTask(Socket s) {
        hooks.registerSocket(s);
    }

    public static void afterSocketTask(Socket s) {
        hooks.unregisterSocket(s);
    }

    /** Checks the connection and its handshake, then runs its session; closes the socket */
    public static void processConnection(Socket s, InetAddress ia, String description, int channelId, ObjectInputStream ois)
            throws IOException {
        Boot.log(description + " connection from " + ia.getHostAddress() + " on channel " + channelId + ", requests: " + requests.get());
        // try (s) closes the socket on every path, refusals and exceptions included.
        try (s) {
            // A refusal here comes before any output, so the client's stream ends while it reads
            // the server's stream header.
            if (!hooks.isAllowedAddress(channelId, ia))
                refuse("address not allowed", ia);
            if (s instanceof SSLSocket && !hooks.isTlsSocket((SSLSocket) s))
                refuse("no TLS session", ia);
            ObjectOutputStream oos = new ObjectOutputStream(s.getOutputStream());
            // The flush sends the stream header at once, since the client's ObjectInputStream
            // constructor blocks until it arrives.
            oos.flush();
            // ois arrives already past the channel id, so the next long it reads is the client's
            // greeting checksum.
            if (!hooks.verifyHandshake(channelId, oos, ois, ia, description, new CRC32()))
                refuse("handshake failed", ia);
            hooks.runSession(channelId, oos, ois, ia, description, s);
        } catch (UncheckedIOException e) {
            // Rethrows the original IOException, such as a SocketTimeoutException from an idle
            // read.
            throw e.getCause();
        }
    }

    private static void refuse(String why, InetAddress ia) throws ConnectionClosedException {
        Boot.log("Refused " + ia.getHostAddress() + ": " + why);
        throw new ConnectionClosedException(why);
    }

    public static void handleSocketTimeout(SocketTimeoutException ste, int channelId, String text) {
        Boot.log("Idle timeout on channel " + channelId + ": " + text);
    }

    public static void handleSslException(SSLException e, InetAddress address) {
        Boot.log("TLS failure from " + address.getHostAddress() + ": " + e);
    }

    /** Makes an ObjectInputStream for what a peer sent, through the factory when Boot enables it */
    static ObjectInputStream objectInput(InputStream in) throws IOException {
        // The property is checked on every call, so setting or clearing it affects the next stream
        // made.
        return Boot.getInstance().isObjectStreamFactoryEnabled() ? objectStreamFactory.createObjectInputStream(in) : new ObjectInputStream(in);
    }

    /** The client: connects, does the handshake and exchanges each text; returns the replies */
    public static List<Object> send(String host, int port, int channelId, String... texts) throws IOException {
        try (Socket s = Boolean.getBoolean("app.net.tls") ? SSLSocketFactory.getDefault().createSocket(host, port) : new Socket(host, port)) {
            ObjectOutputStream oos = new ObjectOutputStream(s.getOutputStream());
            // Channel id first, then the greeting checksum, the order the server reads them in.
            oos.writeInt(channelId);
            oos.writeLong(PxConnectionHooks.greeting(new CRC32()));
            oos.flush();
            ObjectInputStream ois = objectInput(s.getInputStream());
            // false means the greeting checksum did not match; the other refusals end the stream
            // earlier, while the ObjectInputStream above reads the header.
            if (!ois.readBoolean())
                throw new ConnectionClosedException("Handshake refused by " + host);
            List<Object> replies = new ArrayList<>();
            for (String text : texts)
                replies.add(hooks.exchangeChecksummedObject(channelId, ois, oos, hooks.wrapPayload(channelId, text), new CRC32()));
            return replies;
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }
}
