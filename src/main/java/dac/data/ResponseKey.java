/*
 * Identifies one queued download by the page that asked, the field code and, for parameter
 * downloads, the parameter name. It writes them in a fixed layout: the page in a 32-wide string,
 * the field as an int and the parameter in an 8-wide string, and read takes them back in the same
 * order.
 */
package dac.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A queued download and the key of its result post (code 380): the client page that asked, and
 * the field sent: 1 recipe, 3 thruput, 4 line speed, 5 voltage, 6 parameter, 7 recipe with XT,
 * 8 yield, 9 offset, 10 thruput in hundredths.
 */
public class ResponseKey extends Key {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 1;

    private String sourcePage = "";
    private int field;
    private String parameter = "";

    public ResponseKey() {
        super(CURRENT_VERSION);
    }

    public ResponseKey(String sourcePage, int field) {
        this();
        this.sourcePage = sourcePage;
        this.field = field;
    }

    /** A parameter download (field 6). */
    public ResponseKey(String sourcePage, String parameter) {
        // Chains to the two-argument constructor, so this form always has field 6.
        this(sourcePage, 6);
        this.parameter = parameter;
    }

    public int getField() {
        return field;
    }

    public String getParameter() {
        return parameter;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        writeString(out, sourcePage, 32);
        out.writeInt(field);
        writeString(out, parameter, 8);
    }

    @Override
    public void read(DataInput in) throws IOException {
        // trim strips leading and trailing whitespace from the fixed-width read, so a value
        // written with such spaces comes back shorter.
        sourcePage = readString(in, 32).trim();
        field = in.readInt();
        parameter = readString(in, 8).trim();
    }
}
