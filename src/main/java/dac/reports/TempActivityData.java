/*
 * Holds the message of one temporary Activity Logger row, streamed as a single UTF string that
 * read mirrors.
 */
package dac.reports;

import dac.data.Data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Data of the temporary table the Activity Logger fills for printing: the row's message. */
public class TempActivityData extends Data {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 1;

    private String message = "";

    public TempActivityData() {
        super(CURRENT_VERSION);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeUTF(message);
    }

    @Override
    public void read(DataInput in) throws IOException {
        message = in.readUTF();
    }
}
