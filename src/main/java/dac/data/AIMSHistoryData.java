package dac.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** An AIMS history entry (table 13): the date it was received and its text. */
public class AIMSHistoryData extends Data {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 3;

    private long receivedDate;
    private String text = "";

    public AIMSHistoryData() {
        super(CURRENT_VERSION);
    }

    public long getReceivedDate() {
        return receivedDate;
    }

    public void setReceivedDate(long receivedDate) {
        this.receivedDate = receivedDate;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeLong(receivedDate);
        out.writeUTF(text);
    }

    @Override
    public void read(DataInput in) throws IOException {
        receivedDate = in.readLong();
        text = in.readUTF();
    }
}
