/*
 * Callbacks the network engine uses per connection: checking the peer address and handshake,
 * wrapping and exchanging objects over the channel's object streams, running a session, setting
 * the idle timeout, and registering or unregistering sockets. Most methods take the channel id, so
 * one implementation can serve several channels.
 */
package app.net;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.zip.Checksum;

import javax.net.ssl.SSLSocket;

/**
 * Defines hooks for core network engine
 */
public interface ConnectionHooks {

    public Object exchangeObject(int channelId, ObjectInputStream ois, ObjectOutputStream oos, Object wrappedOutput);

    /**
     * Same as above, with a checksum
     */
    public Object exchangeChecksummedObject(int channelId, ObjectInputStream ois, ObjectOutputStream oos, Object wrappedOutput,
            Checksum digest);

    /**
     * Streams are passed as oos then ois here and in runSession, but as ois then oos in the two
     * exchange methods.
     */
    public boolean verifyHandshake(int channelId, ObjectOutputStream oos, ObjectInputStream ois, InetAddress ia, String description,
            Checksum dig);

    public void setIdleTimeout(long timeoutMillis);

    public Object wrapPayload(int channelId, Object output);

    public void runSession(int channelId, ObjectOutputStream oos, ObjectInputStream ois, InetAddress ia, String description,
            Socket s);

    public boolean isTlsSocket(SSLSocket ss);

    public boolean isAllowedAddress(int channelId, InetAddress ia);

    public void registerSocket(Socket socket);

    public void unregisterSocket(Socket socket);

}
