/*
 * Serializes an AIMS history key whose layout depends on the key's version. The received date is
 * written only from version 3, and the number always follows it.
 */
package dac.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The key of an AIMS history entry (table 13): its number; from version 3 preceded by the date it
 * was received, so entries sort by that date.
 */
public class AIMSHistoryKey extends Key {
    private static final long serialVersionUID = 1L;
    /**
     * Tied to AIMSHistoryData's version, so key and data versions move together.
     */
    public static final int CURRENT_VERSION = AIMSHistoryData.CURRENT_VERSION;

    private long date;
    private int number;

    public AIMSHistoryKey() {
        super(CURRENT_VERSION);
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        // Below version 3 the key is just the 4-byte number; from version 3 it is 12 bytes, date
        // first.
        if (getVersion() >= 3) {
            out.writeLong(date);
        }
        out.writeInt(number);
    }

    @Override
    public void read(DataInput in) throws IOException {
        // read must see the same version as the writer, or it takes the date's bytes as the
        // number.
        if (getVersion() >= 3) {
            date = in.readLong();
        }
        number = in.readInt();
    }
}
