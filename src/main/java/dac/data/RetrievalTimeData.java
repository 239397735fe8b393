/*
 * Holds one retrieval time in milliseconds and stores it as an eight-byte big-endian long; the
 * version does not change the layout.
 */
package dac.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** A retrieval time (table 6), in milliseconds. */
public class RetrievalTimeData extends Data {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 1;

    /**
     * Stays 0 until set or read.
     */
    private long time;

    public RetrievalTimeData() {
        super(CURRENT_VERSION);
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeLong(time);
    }

    @Override
    public void read(DataInput in) throws IOException {
        time = in.readLong();
    }
}
