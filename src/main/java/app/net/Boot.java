/*
 * Parses the command line to either start a plain and a TLS listener or act as a one-shot client,
 * after installing the Bouncy Castle providers and the idle timeout. It also writes timestamped
 * log lines to standard output, and rate-limits some of them by counting reports per key in one
 * table that only a synchronized method touches.
 */
package app.net;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.Security;
import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLServerSocketFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider;

/** Starts the program, and holds its settings and its log */
public class Boot {
    private static final Boot instance = new Boot();
    /**
     * Per message text or exception class name, the times in milliseconds of recent reports,
     * oldest first.
     */
    private static final Map<String, ArrayDeque<Long>> reports = new HashMap<>();

    /** serve PORT [TLS_PORT], or send HOST PORT CHANNEL TEXT... */
    public static void main(String[] args) throws Exception {
        // Inserted at positions 1 and 2, ahead of the built-in providers, so default JCE and JSSE
        // lookups, the TLS socket factories included, find them first.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
        Security.insertProviderAt(new BouncyCastleJsseProvider(), 2);
        // Must run before listen, since each socket takes the timeout when it is registered; the
        // default 0 means reads never time out.
        PxTcpClientServer.hooks.setIdleTimeout(Long.getLong("app.net.idleTimeout", 0));
        if (args.length > 1 && args[0].equals("serve")) {
            // An unset app.net.bind passes null, which makes getByName return the loopback
            // address, so the server then listens only locally.
            InetAddress bind = InetAddress.getByName(System.getProperty("app.net.bind"));
            PxTcpClientServer.listen(new ServerSocket(Integer.parseInt(args[1]), 50, bind), "TCP/IP");
            if (args.length > 2)
                PxTcpClientServer.listen(SSLServerSocketFactory.getDefault().createServerSocket(Integer.parseInt(args[2]), 50, bind), "TLS");
        } else if (args.length > 4 && args[0].equals("send")) {
            try {
                // args[3] is the channel id, and each word from args[4] on is sent as its own
                // text, with one reply printed per text.
                for (Object reply : PxTcpClientServer.send(args[1], Integer.parseInt(args[2]), Integer.parseInt(args[3]),
                        Arrays.copyOfRange(args, 4, args.length)))
                    System.out.println(reply);
            } catch (ConnectionClosedException e) {
                System.out.println(e.getMessage());
            }
        } else {
            System.out.println("usage: Boot serve PORT [TLS_PORT] | Boot send HOST PORT CHANNEL TEXT...");
        }
    }

    public static Boot getInstance() {
        return instance;
    }

    public boolean isObjectStreamFactoryEnabled() {
        return System.getProperty("app.net.objectFilter") != null;
    }

    /** Writes one timestamped line to standard output */
    public static void log(String message) {
        System.out.println(LocalDateTime.now() + " [" + Thread.currentThread().getName() + "] " + message);
    }

    /** Writes the exception and its stack trace */
    public static void logException(Throwable t) {
        StringWriter trace = new StringWriter();
        t.printStackTrace(new PrintWriter(trace));
        log(trace.toString());
    }

    /** Writes the message once it is reported n times within the last seconds */
    public static void logRateLimited(String message, int n, int seconds) {
        if (isDue(message, n, seconds))
            log(message);
    }

    /** Writes the exception once its class is reported n times within the last seconds */
    public static void logExceptionRateLimited(Throwable t, int n, int seconds) {
        if (isDue(t.getClass().getName(), n, seconds))
            logException(t);
    }

    private static synchronized boolean isDue(String key, int n, int seconds) {
        long now = System.currentTimeMillis();
        ArrayDeque<Long> times = reports.computeIfAbsent(key, k -> new ArrayDeque<>());
        times.add(now);
        // Drops reports older than the window; peek never returns null here because the report
        // just added is inside it. With n=2 and seconds=1, reports at 0 ms and 1100 ms leave one
        // entry and log nothing, and a third at 1150 ms makes two and logs.
        while (times.peek() < now - seconds * 1000L)
            times.poll();
        if (times.size() < n)
            return false;
        // Clearing starts the count over, so a steady stream of one key logs once per n reports.
        times.clear();
        return true;
    }
}
