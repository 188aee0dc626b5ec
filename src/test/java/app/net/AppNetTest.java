/*
 * Starts one real server for the whole class, on a plain port and the TLS port after it, with a
 * generated key pair as both key store and trust store, then drives it through the client and
 * through raw sockets. The tests cover echoing and the channel executor, the address list and
 * object filter, closing on a bad greeting, a bad checksum or idleness, the log rate limit and
 * SerialDataReader. They share the server and system properties, so each test clears what it sets.
 */
package app.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppNetTest {
    /**
     * 600 repetitive characters, which deflate well yet still give a payload array longer than the
     * filter limit of 20.
     */
    static final String TEXT = "a long text ".repeat(50);
    static final int PORT = 47811;

    @BeforeAll
    static void serve(@TempDir Path dir) throws Exception {
        String keys = dir.resolve("keys.p12").toString();
        assertEquals(0, new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-keystore", keys, "-storepass", "secret").start().waitFor());
        for (String store : new String[] { "keyStore", "trustStore" }) {
            // One file serves as both key store and trust store, so the client trusts the server's
            // self-signed key.
            System.setProperty("javax.net.ssl." + store, keys);
            System.setProperty("javax.net.ssl." + store + "Password", "secret");
        }
        // main returns once both listeners run on their own threads.
        Boot.main(new String[] { "serve", "" + PORT, "" + (PORT + 1) });
    }

    static List<Object> send(String... texts) throws IOException {
        return PxTcpClientServer.send("127.0.0.1", PORT, 3, texts);
    }

    @Test
    void exchangesTextsOnTheChannelsExecutor() throws Exception {
        List<String> names = new ArrayList<>();
        // Put before the first connection on channel 3, because executorFor creates an executor
        // only when none exists; it records each task name.
        PxTcpClientServer.executors.put(3, new TaskExecutor() {
            @Override
            public void submit(String name, Runnable task) {
                names.add(name);
                super.submit(name, task);
            }
        });
        assertTrue(((CompressedData) PxTcpClientServer.hooks.wrapPayload(3, TEXT)).getIsCompressed());
        assertFalse(((CompressedData) PxTcpClientServer.hooks.wrapPayload(3, "hello")).getIsCompressed());
        assertEquals(List.of("hello", TEXT), send("hello", TEXT));
        // Only the session task is expected on the channel's executor, named by transport and
        // client address.
        assertEquals(List.of("TCP/IP for 127.0.0.1"), names);
        System.setProperty("app.net.tls", "true");
        try {
            assertEquals(List.of("hello", TEXT), PxTcpClientServer.send("127.0.0.1", PORT + 1, 3, "hello", TEXT));
        } finally {
            System.clearProperty("app.net.tls");
        }
    }

    @Test
    void refusesAnAddressNotAllowedAndWhatTheObjectFilterRefuses() throws Exception {
        System.setProperty("app.net.allow", "192.0.2.1,127.0.0.1");
        assertEquals(List.of("hello"), send("hello"));
        System.setProperty("app.net.allow", "192.0.2.1");
        // With the client's address unlisted, the server closes before its stream header, so the
        // client's stream ends.
        assertThrows(EOFException.class, () -> send("hello"));
        System.clearProperty("app.net.allow");
        System.setProperty("app.net.objectFilter", "maxarray=20");
        try {
            assertEquals(List.of("hello"), send("hello"));
            // The 12-byte payload array of hello fits maxarray=20, while the test expects TEXT's
            // array to exceed it.
            assertThrows(IOException.class, () -> send(TEXT));
        } finally {
            System.clearProperty("app.net.objectFilter");
        }
    }

    @Test
    void closesAConnectionOnAWrongHandshakeOrChecksumAndWhenIdle() throws Exception {
        PxTcpClientServer.hooks.setIdleTimeout(200);
        CompressedData hello = (CompressedData) PxTcpClientServer.hooks.wrapPayload(3, "hello");
        // Step 0 sends a wrong greeting and gets false; step 1 sends only the greeting and is
        // dropped by the 200 ms idle timeout; step 2 sends a payload with checksum 0, which the
        // server rejects.
        for (int step = 0; step < 3; step++)
            try (Socket s = new Socket("127.0.0.1", PORT)) {
                // Bounds each blocking read so that a server keeping the connection open fails the
                // test rather than hanging it.
                s.setSoTimeout(5000);
                ObjectOutputStream oos = new ObjectOutputStream(s.getOutputStream());
                oos.writeInt(3);
                oos.writeLong(step == 0 ? 0 : PxConnectionHooks.greeting(new CRC32()));
                if (step == 2) { // a payload with a wrong checksum
                    // The size field is read and ignored, so 0 is enough.
                    oos.writeInt(0);
                    oos.writeBoolean(false);
                    oos.writeObject(hello.getData());
                    oos.writeLong(0);
                }
                oos.flush();
                ObjectInputStream ois = new ObjectInputStream(s.getInputStream());
                assertEquals(step > 0, ois.readBoolean());
                assertThrows(EOFException.class, ois::readInt);
            }
        // Restores untimed reads for sockets registered later.
        PxTcpClientServer.hooks.setIdleTimeout(0);
    }

    @Test
    void logsOnTheNthReportWithinTheWindowThenCountsAgain() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            Boot.logRateLimited("rate test", 2, 1);
            // Waits past the 1 s window so the first report ages out; the loop's second call then
            // reaches n=2 and logs, and its third starts counting again, giving exactly one line.
            Thread.sleep(1100);
            for (int i = 0; i < 3; i++)
                Boot.logRateLimited("rate test", 2, 1);
        } finally {
            System.setOut(out);
        }
        // The limit -1 keeps trailing empty pieces, so the piece count minus one is the number of
        // occurrences.
        assertEquals(1, log.toString().split("rate test", -1).length - 1);
    }

    @Test
    void readsWhatObjectOutputStreamWrote() throws Exception {
        SerialDataReader reader = new SerialDataReader(written("text", 42L, new byte[7]));
        assertEquals("text", reader.readString());
        assertEquals(42L, reader.readLongObject());
        assertEquals(7, reader.readArrayLength(7));
    }

    @Test
    void refusesALongArrayAndAWrongTypeByte() throws Exception {
        assertThrows(IOException.class, () -> new SerialDataReader(written(new byte[8])).readArrayLength(7));
        SerialDataReader number = new SerialDataReader(written(42L));
        // 116 is TC_STRING, while a Long is written as an object that begins with TC_OBJECT, 115.
        assertEquals("Expected TC_STRING byte: 116 but found 115", assertThrows(IOException.class, number::readString).getMessage());
    }

    static InputStream written(Object... objects) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
            for (Object o : objects)
                oos.writeObject(o);
        }
        // Skips the 4-byte stream magic and version, so the reader starts at the first object's
        // type byte.
        return new ByteArrayInputStream(bytes.toByteArray(), 4, bytes.size() - 4);
    }
}
