/*
 * An IOException carrying the reason a connection was refused.
 */
package app.net;

import java.io.IOException;

public class ConnectionClosedException extends IOException {

    public ConnectionClosedException(String message) {
        super(message);
    }
}
