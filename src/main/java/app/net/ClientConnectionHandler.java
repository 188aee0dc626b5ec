/*
 * Runs one client connection to completion on a worker thread. It counts the request as active and
 * lets PxTcpClientServer prepare the socket. It then passes the socket, peer address, description,
 * channel id and any already-opened object stream to PxTcpClientServer.processConnection. Each
 * failure is sorted by type into a silent ignore, a plain log line, a rate-limited log or a shared
 * handler. The finally block always runs afterSocketTask and then decrements the request count, so
 * the counter stays balanced however processConnection ends.
 */
package app.net;

import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.io.UTFDataFormatException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLException;

import org.bouncycastle.tls.TlsFatalAlert;

public class ClientConnectionHandler implements Runnable {
    // ---------- instance vars

    private Socket socket = null;
    /**
     * Peer address used in every failure message; several catch blocks call getHostAddress on it,
     * so it needs to be non-null whenever run can fail.
     */
    private InetAddress address = null;
    private String description = "";
    /**
     * Stays -1 unless the five-argument constructor supplies a channel id read from the client.
     */
    private int channelId = -1;
    /**
     * Stream already opened over the socket by the caller; null for handlers built with the
     * three-argument constructor, and processConnection then receives null.
     */
    private ObjectInputStream objectStream = null;
    // ----------------------------------------------
    // Class Constructors

    /**
     * Initializes a new instance of the ClientConnectionHandler class , also known as a constructor
     *
     * @param s
     *            socket
     * @param ia
     *            InetAddress
     * @param description
     *            description
     */
    ClientConnectionHandler(Socket s, InetAddress ia, String description) {
        this.socket = s;
        this.address = ia;
        this.description = description;
    }

    /**
     * Initializes a new instance of the ClientConnectionHandler class
     *
     * @param description
     *            description
     * @param channelId
     *            int
     * @param objectStream
     *            ObjectInputStream
     * @param s
     *            Socket
     * @param ia
     *            InetAddress
     */
    ClientConnectionHandler(Socket s, InetAddress ia, String description, int channelId, ObjectInputStream objectStream) {
        // Used by ConnectionHandshakeTask after it has read the channel id from objectStream, so
        // processConnection continues from the bytes after that id.
        this.socket = s;
        this.address = ia;
        this.description = description;
        this.channelId = channelId;
        this.objectStream = objectStream;
    }
    // ------------------------------------------------------

    // ---------- class methods

    /**
     * The method called by the Thread.start
     *
     */
    @Override
    public void run() {
        // Incremented before the try so that the decrement in finally always pairs with it, even
        // if beforeSocketTask throws.
        PxTcpClientServer.incrementRequests();
        try {
            PxTcpClientServer.beforeSocketTask( this.socket );
            PxTcpClientServer.processConnection(this.socket, address, description, channelId, this.objectStream);

        } catch (SocketTimeoutException ste) {
            // The shared timeout handler gets the channel id, which is -1 for handlers made by the
            // three-argument constructor.
            PxTcpClientServer.handleSocketTimeout(ste, channelId, "Socket: " + socket);
        } catch (EOFException eof) {
            // the client closed the stream
        } catch (StreamCorruptedException sce) {
            Boot.log("IP Address has unexpectedly disconnected (stream corrupted) " + address.getHostAddress());
        } catch (UTFDataFormatException udfe) {
            String ma = "UTFDataFormatException from client " + address.getHostAddress(); //$NON-NLS-1$
            // The 5 and 3600 are the same arguments passed to logExceptionRateLimited below; this
            // text line itself is logged on every occurrence.
            ma += " we'll only log an exception if we get this " + 5 + " times in " + 3600 + " seconds"; //$NON-NLS-2$
            Boot.log(ma);
            Boot.logExceptionRateLimited(udfe, 5, 3600);
        } catch (SSLException e) {
            PxTcpClientServer.handleSslException(e, address);
        } catch (TlsFatalAlert tlstaught) {
            // Caught separately from SSLException; only the alert's toString is logged, with no
            // stack trace.
            String m = "Suppressing exception from BouncyCastle TlsFatalAlert for connection from " + address.getHostAddress();
            Boot.log(m);
            Boot.log(tlstaught.toString());
        } catch (ConnectionClosedException noop) {
            // ignore the connection closed exception
        } catch (Throwable t) {
            // Any other Throwable, errors included, is logged with its stack trace and not
            // rethrown, so run returns normally.
            Boot.log("Something bad happened Probably a disconnection of another client) " + address.getHostAddress());
            Boot.logException(t);
        } finally {
            PxTcpClientServer.afterSocketTask(socket);
            // Runs after afterSocketTask, so the request is still counted while the socket is
            // being released.
            PxTcpClientServer.decrementRequests();
        }
    } // end run

    /**
     * Returns the InetAddress.
     *
     * @return InetAddress
     */
    public InetAddress getIa() {
        return address;
    }
    // ---------------------------------------------------

    public void setSoTimeout( int timeout ) throws SocketException {
        // Applies to the live socket in milliseconds, zero meaning no timeout; Socket throws
        // SocketException here if, for example, it is already closed.
        socket.setSoTimeout( timeout );
    }

} // end ClientConnectionHandler
