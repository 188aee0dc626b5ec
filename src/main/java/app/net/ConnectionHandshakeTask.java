/*
 * Handles the first read on a newly accepted socket. It wraps the input in a buffered object
 * stream, reads an int channel id and looks up the executor for that channel. It then submits a
 * ClientConnectionHandler that carries the same socket and stream. Failures at this stage are
 * sorted and logged much as the handler does. afterSocketTask runs in finally even after a
 * successful submit, and the handler later calls beforeSocketTask again for its own run.
 */
package app.net;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.io.UTFDataFormatException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLException;

public class ConnectionHandshakeTask implements Runnable {
    private Socket socket = null;
    private InetAddress address = null;
    private String description = "";

    ConnectionHandshakeTask(Socket s, InetAddress ia, String d) {
        socket = s;
        address = ia;
        description = d;
    }

    @Override
    public void run() {
        // Declared outside the try so the timeout handler can report it; stays -1 if reading fails
        // before the id arrives.
        int channelId = -1;
        try {
            PxTcpClientServer.beforeSocketTask( this.socket );
            BufferedInputStream bis = new BufferedInputStream(socket.getInputStream(), PxTcpClientServer.socketBufferSize);
            // This stream is handed to the handler rather than recreated, so the handler continues
            // reading from the bytes after the channel id.
            ObjectInputStream ois = PxTcpClientServer.objectInput(bis);

            // The first value a client sends must be this int; a client that disconnects before
            // sending it ends in the EOFException branch.
            channelId = ois.readInt();
            TaskExecutor te = PxTcpClientServer.executorFor( channelId );
            // The request counter is not touched here; ClientConnectionHandler.run increments and
            // decrements it around its own work.
            ClientConnectionHandler ch = new ClientConnectionHandler(socket, address, description, channelId, ois);

            // the channel's executor runs the handler from here on
            te.submit("TCP/IP for " + address.getHostAddress(), ch);
        }
        catch( SocketException se ) {
            /* in closed state, nobody care */
        }
        catch( SocketTimeoutException ste ) {
            PxTcpClientServer.handleSocketTimeout(ste, channelId, socket + "");
        }
        catch( EOFException eof ) {
            /* nobody cares */
        }
        catch( StreamCorruptedException sce ) {
            // Unlike the handler, this disconnect message goes through the rate-limited logger,
            // with 10 and 60 as its arguments.
            Boot.logRateLimited("IP Address has unexpectedly disconnected (StreamCorruptedException) " + address.getHostAddress(), 10, 60);
        }
        catch( UTFDataFormatException udfe ) {
            String ma = "UTFDataFormatException from client " + address.getHostAddress(); //$NON-NLS-1$
            ma += " we'll only log an exception if we get this " + 5 + " times in " + 3600 + " seconds"; //$NON-NLS-2$
            Boot.log(ma);
            Boot.logExceptionRateLimited(udfe, 5, 3600);
        }
        catch( SSLException e ) {
            PxTcpClientServer.handleSslException(e, address);
        }
        catch( ConnectionClosedException noop ) {
            // ignore the connection closed "exception"
        }
        catch( Throwable t ) {
            Boot.logException(t);
            Boot.log("Something bad happened Probably a disconnection of another client) " + address.getHostAddress() );
        }
        finally {
            PxTcpClientServer.afterSocketTask( socket );
        }
    }
}
