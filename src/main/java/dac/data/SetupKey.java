package dac.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The key of a setup value (table 7): its id. Ids used: 1 date format, 4 weight units, 5 end of
 * day (minutes after midnight), 21 activity retention (days; 0 off, -1 keep all),
 * SetupData.ACTIVITY_BG and ACTIVITY_FG.
 */
public class SetupKey extends Key {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 1;

    private int id;

    public SetupKey() {
        super(CURRENT_VERSION);
    }

    public SetupKey(int id) {
        this();
        this.id = id;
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
