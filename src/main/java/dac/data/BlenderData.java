/*
 * Holds one blender's settings, twelve hoppers and seven tag slots, and serializes them in a fixed
 * order. Scalars come first, then a type, setting and code for each hopper, then a value and two
 * times for each tag, and last the tag-by-hopper totals with log and change interleaved. Enums are
 * stored as ordinals or material codes, so read must mirror write field for field.
 */
package dac.data;

import com.maguire.gg.common.DeviceState;
import com.maguire.gg.common.DeviceType;
import com.maguire.gg.common.MaterialType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A blender record (table 0): its kind, description, address, state and settings, its twelve
 * hoppers (type, setting, material code) and its tags. Tag 1 holds the recipe name; tags 1 to 6
 * each keep a value, the hopper totals logged at the tag (log totals) and at its last change
 * (change totals), and the times of both. Versions 1 to 4 have the same layout; at 4 a change
 * total was the blender total when the tag changed, from 5 it is the amount since then.
 */
public class BlenderData extends Data {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 5;
    public static final int HOPPERS = 12;
    /**
     * Slots run 0 to 6; slot 0 is written and read like the rest.
     */
    public static final int TAGS = 7;

    private DeviceType deviceType = DeviceType.WSB;
    private String desc = "";
    private String iAddress = "";
    private int port;
    private DeviceState state = DeviceState.NOT_INIT;
    private short cycleLogDay;
    private boolean disableKeypad;
    private int softwareType;
    private MaterialType[] matType = new MaterialType[HOPPERS];
    private short[] matSetting = new short[HOPPERS];
    private String[] matCode = new String[HOPPERS];
    private String[] tagValue = new String[TAGS];
    private long[] logTagTime = new long[TAGS];
    private long[] changeTagTime = new long[TAGS];
    // tag * HOPPERS + hopper; flat so that copy() copies them
    private long[] logTagTotal = new long[TAGS * HOPPERS];
    private long[] changeTagTotal = new long[TAGS * HOPPERS];

    public BlenderData() {
        super(CURRENT_VERSION);
        // The fills keep write from meeting null, since writeUTF throws on null strings and
        // getValue on a null type.
        java.util.Arrays.fill(matType, MaterialType.OFF);
        java.util.Arrays.fill(matCode, "");
        java.util.Arrays.fill(tagValue, "");
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getIAddress() {
        return iAddress;
    }

    public void setIAddress(String iAddress) {
        this.iAddress = iAddress;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public DeviceState getState() {
        return state;
    }

    public void setState(DeviceState state) {
        this.state = state;
    }

    public short getCycleLogDay() {
        return cycleLogDay;
    }

    public void setCycleLogDay(short cycleLogDay) {
        this.cycleLogDay = cycleLogDay;
    }

    public boolean getDisableKeypad() {
        return disableKeypad;
    }

    public void setDisableKeypad(boolean disableKeypad) {
        this.disableKeypad = disableKeypad;
    }

    public int getSoftwareType() {
        return softwareType;
    }

    public void setSoftwareType(int softwareType) {
        this.softwareType = softwareType;
    }

    public MaterialType getMatType(int hopper) {
        return matType[hopper];
    }

    public void setMatType(MaterialType type, int hopper) {
        matType[hopper] = type;
    }

    public short getMatSetting(int hopper) {
        return matSetting[hopper];
    }

    public void setMatSetting(short setting, int hopper) {
        matSetting[hopper] = setting;
    }

    public String getMatCode(int hopper) {
        return matCode[hopper];
    }

    public void setMatCode(String code, int hopper) {
        matCode[hopper] = code;
    }

    /** True when the hopper has a non-blank material code. */
    public boolean hasMatCode(int hopper) {
        // Codes made only of spaces count as none.
        return !matCode[hopper].trim().isEmpty();
    }

    public String getTagValue(int tag) {
        return tagValue[tag];
    }

    public void setTagValue(String value, int tag) {
        tagValue[tag] = value;
    }

    public long getLogTagTotal(int tag, int hopper) {
        // Tag 2, hopper 3 is index 2 * 12 + 3 = 27. hopper must stay 0 to 11, since 12 would reach
        // the next tag's hopper 0 without an error.
        return logTagTotal[tag * HOPPERS + hopper];
    }

    public void setLogTagTotal(long total, int tag, int hopper) {
        logTagTotal[tag * HOPPERS + hopper] = total;
    }

    /** Sets the hopper's log total of every tag. */
    public void setAllLogTagsTotal(long total, int hopper) {
        // Covers all seven slots, including slot 0.
        for (int tag = 0; tag < TAGS; tag++) {
            setLogTagTotal(total, tag, hopper);
        }
    }

    public long getChangeTagTotal(int tag, int hopper) {
        return changeTagTotal[tag * HOPPERS + hopper];
    }

    public void setChangeTagTotal(long total, int tag, int hopper) {
        changeTagTotal[tag * HOPPERS + hopper] = total;
    }

    public long getLogTagTime(int tag) {
        return logTagTime[tag];
    }

    public void setLogTagTime(long time, int tag) {
        logTagTime[tag] = time;
    }

    public void setAllLogTagsTime(long time) {
        java.util.Arrays.fill(logTagTime, time);
    }

    public void setChangeTagTime(long time, int tag) {
        changeTagTime[tag] = time;
    }

    public void setAllChangeTagsTime(long time) {
        java.util.Arrays.fill(changeTagTime, time);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        // deviceType and state are stored by ordinal, so the order of their enums is part of the
        // format.
        out.writeInt(deviceType.ordinal());
        out.writeUTF(desc);
        out.writeUTF(iAddress);
        out.writeInt(port);
        out.writeInt(state.ordinal());
        out.writeShort(cycleLogDay);
        out.writeBoolean(disableKeypad);
        out.writeInt(softwareType);
        for (int i = 0; i < HOPPERS; i++) {
            // The material type goes out as its code, which is its ordinal.
            out.writeInt(matType[i].getValue());
            out.writeShort(matSetting[i]);
            out.writeUTF(matCode[i]);
        }
        for (int t = 0; t < TAGS; t++) {
            out.writeUTF(tagValue[t]);
            out.writeLong(logTagTime[t]);
            out.writeLong(changeTagTime[t]);
        }
        // Log and change totals alternate for each of the 7 * 12 = 84 slots, 84 * 16 = 1344 bytes.
        for (int i = 0; i < TAGS * HOPPERS; i++) {
            out.writeLong(logTagTotal[i]);
            out.writeLong(changeTagTotal[i]);
        }
    }

    /**
     * The version is not checked: versions 1 to 5 share this layout, so version 4 change totals
     * are read as they are, with their older meaning.
     */
    @Override
    public void read(DataInput in) throws IOException {
        // An ordinal out of range throws ArrayIndexOutOfBoundsException here, unlike material
        // codes, which fall back to OFF.
        deviceType = DeviceType.values()[in.readInt()];
        desc = in.readUTF();
        iAddress = in.readUTF();
        port = in.readInt();
        state = DeviceState.values()[in.readInt()];
        cycleLogDay = in.readShort();
        disableKeypad = in.readBoolean();
        softwareType = in.readInt();
        for (int i = 0; i < HOPPERS; i++) {
            // Unknown codes become OFF.
            matType[i] = MaterialType.valueOf(in.readInt());
            matSetting[i] = in.readShort();
            matCode[i] = in.readUTF();
        }
        for (int t = 0; t < TAGS; t++) {
            tagValue[t] = in.readUTF();
            logTagTime[t] = in.readLong();
            changeTagTime[t] = in.readLong();
        }
        // Mirrors write: a log total, then a change total, for each slot.
        for (int i = 0; i < TAGS * HOPPERS; i++) {
            logTagTotal[i] = in.readLong();
            changeTagTotal[i] = in.readLong();
        }
    }
}
