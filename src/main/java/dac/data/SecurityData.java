/*
 * Stores a user's privilege bits and picks the layout from the record's version: four bytes below
 * version 3, eight bytes from 3 on.
 */
package dac.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A user's privileges (table 10), one bit each. Before version 3 they were an int of 32 bits;
 * from 3 a long, and the upgrade gives "admin" all 57 bits.
 */
public class SecurityData extends Data {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 3;

    private long privilege;

    public SecurityData() {
        super(CURRENT_VERSION);
    }

    public long getPrivilege() {
        return privilege;
    }

    public void setPrivilege(long privilege) {
        this.privilege = privilege;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        if (getVersion() < 3) {
            // The cast keeps only the low 32 bits, so higher privilege bits are lost in the old
            // layout.
            out.writeInt((int) privilege);
        } else {
            out.writeLong(privilege);
        }
    }

    @Override
    public void read(DataInput in) throws IOException {
        // The mask stops sign extension: an old value of 0x80000000 reads as 2147483648 with only
        // bit 31 set, not as a negative long with bits 32 to 63 also set.
        privilege = getVersion() < 3 ? in.readInt() & 0xFFFFFFFFL : in.readLong();
    }
}
