/*
 * Holds one activity row and serializes it in a fixed field order. The static helpers map blender
 * alarm numbers onto attribute codes and recognize those codes when rows are read back.
 */
package dac.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * An activity row (table 14): the party (a blender id), the attribute changed, the activity
 * code, the new value and the user text.
 */
public class ActivityData extends Data {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 1;

    private short party;
    private short attribute;
    private short activity;
    private long newValue;
    /**
     * Starts empty rather than null, because writeUTF throws on null.
     */
    private String user = "";

    public ActivityData() {
        super(CURRENT_VERSION);
    }

    /**
     * The attribute of a blender alarm code without the silenced bit (0x80): alarms 1 to 36 are
     * attributes 45 to 80 (batch, bail out, dump, ..., component 1 to 12 out of material at 10 to
     * 21, ...), alarms 48 to 67 the feeder alarms 900 to 919; any other code gives 0.
     */
    public static short getAlarmAttr(int alarm) {
        if (alarm >= 1 && alarm <= 36) {
            // For example, alarm 1 gives 45 and alarm 36 gives 80.
            return (short) (44 + alarm);
        }
        if (alarm >= 48 && alarm <= 67) {
            // Alarm 48 gives 900 and alarm 67 gives 919; alarms 37 to 47 fall through to 0.
            return (short) (852 + alarm);
        }
        // isAlarmCode rejects 0, so an unknown alarm never looks like an alarm row.
        return 0;
    }

    /** True for the attributes of alarm rows: 15 (set or cleared) and those of getAlarmAttr. */
    public static boolean isAlarmCode(short attribute) {
        // Accepts exactly the ranges getAlarmAttr returns plus 15, so the two methods must change
        // together.
        return attribute == 15 || (attribute >= 45 && attribute <= 80)
                || (attribute >= 900 && attribute <= 919);
    }

    public short getParty() {
        return party;
    }

    public void setParty(short party) {
        this.party = party;
    }

    public short getAttribute() {
        return attribute;
    }

    public void setAttribute(short attribute) {
        this.attribute = attribute;
    }

    public short getActivity() {
        return activity;
    }

    public void setActivity(short activity) {
        this.activity = activity;
    }

    public long getNewValue() {
        return newValue;
    }

    public void setNewValue(long newValue) {
        this.newValue = newValue;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeShort(party);
        out.writeShort(attribute);
        out.writeShort(activity);
        out.writeLong(newValue);
        // writeUTF throws UTFDataFormatException when the encoded text exceeds 65535 bytes.
        out.writeUTF(user);
    }

    @Override
    public void read(DataInput in) throws IOException {
        // Same order as write: three shorts, a long, then the text.
        party = in.readShort();
        attribute = in.readShort();
        activity = in.readShort();
        newValue = in.readLong();
        user = in.readUTF();
    }
}
