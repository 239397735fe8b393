/*
 * Base for keys. Subclasses add fields and their byte layout, while this class supplies ordering
 * by those bytes, the field lookup used by filter clauses, and helpers that write and read text at
 * a fixed width.
 */
package dac.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The key of a record. Each subclass writes and reads its own fields for its
 * version; keys are ordered by the bytes they write, so numbers are written
 * big-endian and strings at a fixed width.
 */
public abstract class Key extends Record implements Comparable<Key> {
    private static final long serialVersionUID = 1L;

    protected Key(int version) {
        super(version);
    }

    /** A new key of the same class and version holding the same fields. */
    public Key copy() {
        return (Key) copyRecord();
    }

    /** Takes every field of other, keeping this key's version. */
    public void copyFrom(Key other) {
        copyFields(other, this);
    }

    /**
     * The value of the named field, for filter clauses; subclasses name their
     * fields, the base class knows none.
     */
    public long getField(String name) {
        throw new IllegalArgumentException("Unknown field: " + name);
    }

    @Override
    public int compareTo(Key other) {
        try {
            // Calls toBytes on both keys for every comparison. An IOException there becomes an
            // IllegalStateException, so callers such as sorts see an unchecked failure.
            return java.util.Arrays.compareUnsigned(toBytes(), other.toBytes());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes s padded or cut to width characters, so keys sort by text. */
    public static void writeString(DataOutput out, String s, int width) throws IOException {
        for (int i = 0; i < width; i++) {
            // Each char takes two bytes. Null or short text is padded with spaces and long text is
            // cut: "AB" at width 4 writes A, B, space, space as 8 bytes.
            out.writeChar(s != null && i < s.length() ? s.charAt(i) : ' ');
        }
    }

    public static String readString(DataInput in, int width) throws IOException {
        char[] chars = new char[width];
        for (int i = 0; i < width; i++) {
            chars[i] = in.readChar();
        }
        // Returns all width chars, padding included; callers trim when they want the text alone.
        return new String(chars);
    }
}
