/*
 * Twelve-byte key written as time (8 bytes), blender id (2) and tag (2). Keys compare bytes
 * unsigned, so for non-negative values records order by time, then id, then tag. The same time may
 * repeat across blenders and tags.
 */
package dac.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The key of a material usage record (table 5): the time the period ended, the blender id and
 * the tag, so records sort by time.
 */
public class MaterialUsageKey extends Key {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 1;

    private long time;
    private short id;
    private short tag;

    /**
     * All fields start at zero, making a new key the lowest value this layout can hold.
     */
    public MaterialUsageKey() {
        super(CURRENT_VERSION);
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public short getId() {
        return id;
    }

    public void setId(short id) {
        this.id = id;
    }

    public short getTag() {
        return tag;
    }

    public void setTag(short tag) {
        this.tag = tag;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeLong(time);
        out.writeShort(id);
        out.writeShort(tag);
    }

    @Override
    public void read(DataInput in) throws IOException {
        time = in.readLong();
        id = in.readShort();
        tag = in.readShort();
    }
}
