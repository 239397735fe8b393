/*
 * Holds the time of one row of the Activity Logger's temporary table. write and read must move the
 * same single eight-byte long in the same order, and the constructor passes CURRENT_VERSION to
 * Key.
 */
package dac.reports;

import dac.data.Key;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Key of the temporary table the Activity Logger fills for printing: the row's time. */
public class TempActivityKey extends Key {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 1;

    private long date;

    public TempActivityKey() {
        super(CURRENT_VERSION);
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeLong(date);
    }

    @Override
    public void read(DataInput in) throws IOException {
        date = in.readLong();
    }
}
