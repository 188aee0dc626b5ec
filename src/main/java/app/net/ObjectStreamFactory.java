/*
 * Builds ObjectInputStreams that reject whatever the app.net.objectFilter pattern rejects.
 */
package app.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;

/** Makes ObjectInputStreams filtered by the app.net.objectFilter setting */
public class ObjectStreamFactory {

    public ObjectInputStream createObjectInputStream(InputStream in) throws IOException {
        ObjectInputStream ois = new ObjectInputStream(in);
        // createFilter parses a pattern such as maxarray=20, which rejects arrays longer than 20;
        // it is set before any object is read.
        ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(System.getProperty("app.net.objectFilter")));
        return ois;
    }
}
