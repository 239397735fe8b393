/*
 * Stores one int as four big-endian bytes. Keys compare as unsigned bytes, so ids from 0 upward
 * sort in order, but any negative id sorts after all of them.
 */
package dac.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** A key that is a number, the same at every version: setup ids and the plain tables. */
public abstract class IdKey extends Key {
    private static final long serialVersionUID = 1L;

    private int id;

    protected IdKey(int version) {
        super(version);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(id);
    }

    @Override
    public void read(DataInput in) throws IOException {
        id = in.readInt();
    }
}
