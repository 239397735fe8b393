/*
 * Keys a blender action by its short id, serialized as two big-endian bytes.
 */
package dac.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** The key of a blender action post (code 123): the blender id. */
public class ActionKey extends Key {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 1;

    /**
     * Public and without accessors, so callers set it directly before write.
     */
    public short id;

    public ActionKey() {
        super(CURRENT_VERSION);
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
