/*
 * Reads a few fixed shapes byte by byte from the standard Java object serialization stream format
 * instead of going through ObjectInputStream: an array header with a bounded length, a serialized
 * java.lang.Long, and a string. Each reader checks the type code bytes in the order that format
 * writes them. Any mismatch throws IOException naming the expected and found byte, and the stream
 * is left part-way through the record. Calls must follow the writer's order, because nothing is
 * buffered or rewound.
 */
package app.net;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import static java.io.ObjectStreamConstants.*;

public class SerialDataReader {

    private DataInputStream       input          = null;

    public SerialDataReader(InputStream in) {
        this.input = new DataInputStream(in);
    }

    /**
     * Reads TC_ARRAY, a zero-field class descriptor, TC_ENDBLOCKDATA and TC_NULL, then the length;
     * with maxSize 1024 a length of 2000 or -1 throws, and the elements themselves are left unread
     * for the caller.
     */
    public int readArrayLength(int maxSize) throws IOException {
        int b = input.readUnsignedByte();
        if (b != TC_ARRAY) {
            throw new IOException("Expected TC_ARRAY byte: " + TC_ARRAY + " but found " + b); //$NON-NLS-2$
        }
        readClassDesc(0);
        expectEndBlockData();
        expectNull();

        int len = input.readInt();
        if (len < 0 || len > maxSize) {
            throw new IOException("Array len: " + len + " > maxSize: " + maxSize); //$NON-NLS-3$
        }
        return len;
    }

    public long readLongObject() throws IOException {
        int b = input.readUnsignedByte();
        if (b != TC_OBJECT) {
            throw new IOException("Expected TC_OBJECT byte: " + TC_OBJECT + " but found " + b); //$NON-NLS-2$
        }
        // Long's descriptor must declare exactly one field, whose type code and name are read and
        // discarded; the following zero-field descriptor, the superclass in the standard layout,
        // is not name-checked before TC_NULL and the eight-byte value.
        String className = readClassDesc(1);
        if (!className.equals("java.lang.Long")) { //$NON-NLS-1$
            throw new IOException("Expected className: java.lang.Long but found " + className); //$NON-NLS-2$
        }
        input.readUnsignedByte(); // typeCode
        input.readUTF(); // fieldName
        expectEndBlockData();
        readClassDesc(0);
        expectEndBlockData();
        expectNull();

        return input.readLong();
    }

    public String readString() throws IOException {
        int b = input.readUnsignedByte();
        if (b == TC_STRING) {
            // Only the short TC_STRING form is accepted; TC_LONGSTRING or a TC_REFERENCE
            // back-reference to an earlier string throws.
            return input.readUTF();
        }
        throw new IOException("Expected TC_STRING byte: " + TC_STRING + " but found " + b); //$NON-NLS-2$
    }

    /**
     * serialVersionUID and the flags byte are read but not checked; only the field count is
     * enforced, and the class name is returned for the caller to check.
     */
    private String readClassDesc(int expectedNumOfFields) throws IOException {
        int b = input.readUnsignedByte(); // tc
        if (b != TC_CLASSDESC) {
            throw new IOException("Expected TC_CLASSDESC byte: " + TC_CLASSDESC + " but found " + b); //$NON-NLS-2$
        }
        String className = input.readUTF(); // className
        input.readLong(); // serialVersionUID
        input.readUnsignedByte(); // classDescFlags
        short numFields = input.readShort(); // fields
        // The count is read as a signed short.
        if (numFields != expectedNumOfFields) {
            throw new IOException(
                "numFields: " + numFields + " != expectedNumOfFields: " + expectedNumOfFields); //$NON-NLS-3$
        }
        return className;
    }

    private void expectEndBlockData() throws IOException {
        int b = input.readUnsignedByte();
        if (b != TC_ENDBLOCKDATA) {
            throw new IOException("Expected TC_ENDBLOCKDATA byte: " + TC_ENDBLOCKDATA + " but found " + b); //$NON-NLS-2$
        }
    }

    private void expectNull() throws IOException {
        int b = input.readUnsignedByte();
        if (b != TC_NULL) {
            throw new IOException("Expected TC_NULL byte: " + TC_NULL + " but found " + b); //$NON-NLS-2$
        }
    }
}
