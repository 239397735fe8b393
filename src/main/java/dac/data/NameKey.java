/*
 * Key of one text field written as 20 chars (40 bytes) at every version. Longer names are cut and
 * shorter ones padded with spaces.
 */
package dac.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** A key that is a name kept at 20 characters, the same at every version. */
public abstract class NameKey extends Key {
    private static final long serialVersionUID = 1L;
    public static final int NAME_WIDTH = 20;

    private String name = "";

    protected NameKey(int version, String name) {
        super(version);
        this.name = name;
    }

    /** The name as stored, padded with spaces. */
    public String getName() {
        // A name set by the constructor comes back as given; one read from bytes keeps its
        // trailing spaces.
        return name;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        writeString(out, name, NAME_WIDTH);
    }

    @Override
    public void read(DataInput in) throws IOException {
        name = readString(in, NAME_WIDTH);
    }
}
