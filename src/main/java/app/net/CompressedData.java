/*
 * Holds a byte array together with the size the data had before compression and a flag saying
 * whether the bytes are compressed; nothing here compresses, decompresses or checks that the three
 * values agree.
 */
package app.net;

/**
 * Holds data together with its uncompressed size and a compression flag
 *
 */
public class CompressedData {
    /**
     * The -1 default never survives construction, because the only constructor overwrites it.
     */
    private int uncompressedSize = -1;
    private byte[] data = null;
    /**
     * Defaults to true, so every instance counts as compressed until setIsCompressed(false) is
     * called.
     */
    private boolean compressed = true;

    /**
     * Initializes a new instance of CompressedData class, also known as a constructor
     */
    public CompressedData(int uncompressedSize, byte[] ba) {
        this.uncompressedSize = uncompressedSize;
        // The array is stored by reference, so later changes by the caller show through getData.
        this.data = ba;
    }

    /**
     * Gets uncompressed size value
     */
    public int getUncompressedSize() {
        return uncompressedSize;
    }

    /**
     * Sets the uncompressed size value
     */
    public void setUncompressedSize(int uncompressedSize) {
        this.uncompressedSize = uncompressedSize;
    }

    /**
     * Gets data
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Sets data
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    public boolean getIsCompressed() {
        return compressed;
    }

    public void setIsCompressed(boolean compressed) {
        this.compressed = compressed;
    }
} // end CompressedData
