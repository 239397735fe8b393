/*
 * Reads an old key and data file pair in sequence. open checks the header and resets the counter.
 * Each call to next then reads one length-prefixed key from the key file and the data at the same
 * position from the data file. Both streams advance together, so records stay paired only by
 * position. Reading ends only at the header's record count.
 */
package dac.data;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Reads an old "G2 1.0.5" database pair, path.key and path.data. The key file
 * opens with a 512-byte header: the signature "G2 1.0.5" in bytes 0-19 (ASCII,
 * padded with zero bytes), then the key version (int) at byte 20, the data
 * version (int) at 24 and the record count (int) at 28, big-endian. After the
 * header come the keys in key order, each as its length (int) and the bytes the
 * key writes at the key version. The data file holds the data of the records in
 * the same order, each as its length (int) and the bytes the data writes at the
 * data version.
 */
public class BTree {
    public static final String SIGNATURE = "G2 1.0.5";

    private final String path;
    private DataInputStream keys;
    private DataInputStream datas;
    private int keyVersion;
    private int dataVersion;
    private int recordCount;
    /**
     * Records returned since open; next stops when this reaches recordCount.
     */
    private int read;

    /**
     * keyClass and dataClass are not kept; next fills whatever objects it is given.
     */
    public BTree(String path, Class<? extends Key> keyClass, Class<? extends Data> dataClass) {
        this.path = path;
    }

    /** Opens the pair at its first record; throws IOException when it is not a "G2 1.0.5" pair. */
    public void open() throws IOException {
        // Closes any streams already open, so reopening does not leave them open.
        close();
        keys = new DataInputStream(new BufferedInputStream(new FileInputStream(path + ".key")));
        datas = new DataInputStream(new BufferedInputStream(new FileInputStream(path + ".data")));
        byte[] head = new byte[512];
        keys.readFully(head);
        // trim drops the zero padding, since it strips characters at or below a space, so a
        // signature padded with zero bytes still matches.
        if (!SIGNATURE.equals(new String(head, 0, 20, StandardCharsets.US_ASCII).trim())) {
            throw new IOException(path + " is not a " + SIGNATURE + " database");
        }
        // ByteBuffer reads big-endian by default, matching the header.
        ByteBuffer buf = ByteBuffer.wrap(head);
        keyVersion = buf.getInt(20);
        dataVersion = buf.getInt(24);
        recordCount = buf.getInt(28);
        read = 0;
    }

    /**
     * Valid after open; before that it is 0.
     */
    public int getKeyVersion() {
        return keyVersion;
    }

    public int getDataVersion() {
        return dataVersion;
    }

    /** Reads the first record; false if there is none. */
    public boolean first(Key key, Data data) throws IOException {
        // Reopens both files, so reading can restart after earlier calls to next.
        open();
        return next(key, data);
    }

    /** Reads the record after the last one read; false past the end. */
    public boolean next(Key key, Data data) throws IOException {
        // Checked before reading. If the files hold fewer records than the count, readInt throws
        // EOFException rather than returning false, and calling next before open throws
        // NullPointerException.
        if (read >= recordCount) {
            return false;
        }
        // A negative length prefix throws NegativeArraySizeException.
        byte[] k = new byte[keys.readInt()];
        keys.readFully(k);
        byte[] d = new byte[datas.readInt()];
        datas.readFully(d);
        key.fromBytes(k);
        data.fromBytes(d);
        read++;
        return true;
    }

    public void close() throws IOException {
        // keys alone marks the open state, because open creates both streams together.
        if (keys != null) {
            keys.close();
            datas.close();
            keys = null;
        }
    }
}
