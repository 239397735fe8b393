package dac.servers;

import dac.data.Key;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** The key of a shadow snapshot (table 381): the blender id. */
public class SBKey extends Key {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 1;

    private short id;

    public SBKey() {
        super(CURRENT_VERSION);
    }

    public SBKey(short id) {
        this();
        this.id = id;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeShort(id);
    }

    @Override
    public void read(DataInput in) throws IOException {
        id = in.readShort();
    }
}
