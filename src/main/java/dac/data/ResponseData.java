/*
 * Holds the single result code of a queued download and stores it as one four-byte big-endian int,
 * whatever the version.
 */
package dac.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** The outcome of a queued download (code 380): 0 success, 1 refused. */
public class ResponseData extends Data {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 1;

    /**
     * Stays 0 until set, and the class comment gives 0 as success, so an unset result reads as
     * success.
     */
    private int result;

    public ResponseData() {
        super(CURRENT_VERSION);
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(result);
    }

    @Override
    public void read(DataInput in) throws IOException {
        result = in.readInt();
    }
}
