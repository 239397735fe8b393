/*
 * Holds one setup value as a long that always takes eight bytes on disk. getInt and setInt are a
 * narrowing view of the same number.
 */
package dac.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** A setup value (table 7): one number, read as an int or a long. */
public class SetupData extends Data {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 1;

    /** Setup id of the Activity Logger's background color (RGB). */
    public static final int ACTIVITY_BG = 72;
    /** Setup id of the Activity Logger's text color (RGB). */
    public static final int ACTIVITY_FG = 73;

    private long value;

    public SetupData() {
        super(CURRENT_VERSION);
    }

    public int getInt() {
        // Drops the high 32 bits: a stored 4294967297 reads as 1.
        return (int) value;
    }

    public void setInt(int value) {
        // Widened with its sign, so setInt(-1) stores -1L and getL then returns -1.
        this.value = value;
    }

    public long getL() {
        return value;
    }

    public void setL(long value) {
        this.value = value;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeLong(value);
    }

    @Override
    public void read(DataInput in) throws IOException {
        value = in.readLong();
    }
}
