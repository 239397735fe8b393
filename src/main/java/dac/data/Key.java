package dac.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * The key of a record. Each subclass writes and reads its own fields for its
 * version; keys are ordered by the bytes they write, so numbers are written
 * big-endian and strings at a fixed width.
 */
public abstract class Key implements Serializable, Comparable<Key> {
    private static final long serialVersionUID = 1L;

    private int version;

    protected Key(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /** Writes the fields of this key in the layout of its version. */
    public abstract void write(DataOutput out) throws IOException;

    /** Reads the fields of this key in the layout of its version. */
    public abstract void read(DataInput in) throws IOException;

    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        write(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    public void fromBytes(byte[] bytes) throws IOException {
        read(new DataInputStream(new ByteArrayInputStream(bytes)));
    }

    /** A new key of the same class and version holding the same fields. */
    public Key copy() {
        Key key = Data.newInstance(getClass());
        key.setVersion(version);
        key.copyFrom(this);
        return key;
    }

    /** Takes every field of other, keeping this key's version. */
    public void copyFrom(Key other) {
        Data.copyFields(other, this, Key.class);
    }

    @Override
    public int compareTo(Key other) {
        try {
            return java.util.Arrays.compareUnsigned(toBytes(), other.toBytes());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The value of the named field, for filter clauses; subclasses name their
     * fields, the base class knows none.
     */
    public long getField(String name) {
        throw new IllegalArgumentException("Unknown field: " + name);
    }

    /** Writes s padded or cut to width characters, so keys sort by text. */
    public static void writeString(DataOutput out, String s, int width) throws IOException {
        for (int i = 0; i < width; i++) {
            out.writeChar(s != null && i < s.length() ? s.charAt(i) : ' ');
        }
    }

    public static String readString(DataInput in, int width) throws IOException {
        char[] chars = new char[width];
        for (int i = 0; i < width; i++) {
            chars[i] = in.readChar();
        }
        return new String(chars);
    }
}
