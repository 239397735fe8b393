/*
 * Adds a received time to TextData's record, serialized as a long ahead of the inherited fields.
 */
package dac.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** An AIMS history entry (table 13): the date it was received and its text. */
public class AIMSHistoryData extends TextData {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 3;

    private long receivedDate;

    public AIMSHistoryData() {
        super(CURRENT_VERSION);
    }

    public long getReceivedDate() {
        return receivedDate;
    }

    public void setReceivedDate(long receivedDate) {
        this.receivedDate = receivedDate;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        // receivedDate goes first, so read must consume it before super.read; changing either
        // order misaligns every later field.
        out.writeLong(receivedDate);
        super.write(out);
    }

    @Override
    public void read(DataInput in) throws IOException {
        receivedDate = in.readLong();
        super.read(in);
    }
}
