/*
 * Key for blender records holding a single short id, written as two big-endian bytes. Its version
 * follows BlenderData's, so the key and data of a blender record share one version number.
 */
package dac.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** The key of a blender record (table 0): the blender id, its M-Lan address. Clauses name id. */
public class BlenderKey extends Key {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = BlenderData.CURRENT_VERSION;

    private short id;

    public BlenderKey() {
        super(CURRENT_VERSION);
    }

    public BlenderKey(short id) {
        this();
        this.id = id;
    }

    public short getId() {
        return id;
    }

    public void setId(short id) {
        this.id = id;
    }

    @Override
    public long getField(String name) {
        // Only "id" is known here, widened to long; any other name falls through to Key, which
        // throws IllegalArgumentException.
        return name.equals("id") ? id : super.getField(name);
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
