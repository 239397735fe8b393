/*
 * One cycle record kept entirely in a key: setters fill fixed arrays of 12 hoppers and 4 tags, and
 * write emits every field at a fixed width. Each record is exactly 576 bytes, and records sort by
 * time first.
 */
package dac.data;

import com.maguire.gg.common.MaterialType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * One blender cycle in a cycle-by-cycle log (table 124 + blender id - 1), keyed by its time: the
 * cycle count and time, the totals after it, each hopper's material code, type and setting per
 * thousand of its XT, and the values of tags 1 to 4.
 */
public class CycleByCycle extends Key {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 1;

    private long time;
    private int cycles;
    private long cycleTime;
    private long[] total = new long[12];
    private String[] matCode = new String[12];
    private MaterialType[] matType = new MaterialType[12];
    private int[] matSetting = new int[12];
    private String[] tagValue = new String[4];

    /**
     * These defaults keep write from meeting null: codes and tags start empty, types start OFF,
     * and an empty string is written as spaces by writeString.
     */
    public CycleByCycle() {
        super(CURRENT_VERSION);
        java.util.Arrays.fill(matCode, "");
        java.util.Arrays.fill(matType, MaterialType.OFF);
        java.util.Arrays.fill(tagValue, "");
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getCycles() {
        return cycles;
    }

    public void setCycles(int cycles) {
        this.cycles = cycles;
    }

    public void setCycleTime(long cycleTime) {
        this.cycleTime = cycleTime;
    }

    /**
     * Copies exactly 12 values, so a shorter array throws IndexOutOfBoundsException. Later changes
     * to the caller's array do not reach this record.
     */
    public void setTotal(long[] total) {
        System.arraycopy(total, 0, this.total, 0, 12);
    }

    /**
     * hopper is an array index from 0 to 11; the tag index used below runs from 0 to 3.
     */
    public void setMatCode(String code, int hopper) {
        matCode[hopper] = code;
    }

    public void setMatType(MaterialType type, int hopper) {
        matType[hopper] = type;
    }

    public void setMatSetting(int setting, int hopper) {
        matSetting[hopper] = setting;
    }

    public void setTagValue(String value, int tag) {
        tagValue[tag] = value;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        // Layout is time (8), cycles (4), cycle time (8), then per hopper total (8), code (10
        // chars, 20 bytes), type (1) and setting (4), then four 20-char tags: 20 + 12 × 33 + 4 ×
        // 40 = 576 bytes. Because time leads and keys compare as unsigned bytes, non-negative
        // times sort chronologically.
        out.writeLong(time);
        out.writeInt(cycles);
        out.writeLong(cycleTime);
        for (int i = 0; i < 12; i++) {
            out.writeLong(total[i]);
            writeString(out, matCode[i], 10);
            out.writeByte(matType[i].getValue());
            out.writeInt(matSetting[i]);
        }
        for (int i = 0; i < 4; i++) {
            writeString(out, tagValue[i], 20);
        }
    }

    @Override
    public void read(DataInput in) throws IOException {
        time = in.readLong();
        cycles = in.readInt();
        cycleTime = in.readLong();
        for (int i = 0; i < 12; i++) {
            total[i] = in.readLong();
            // Stored text is padded with spaces, so trim recovers codes and tags; text longer than
            // the width was already cut on write.
            matCode[i] = readString(in, 10).trim();
            matType[i] = MaterialType.valueOf(in.readByte());
            matSetting[i] = in.readInt();
        }
        for (int i = 0; i < 4; i++) {
            tagValue[i] = readString(in, 20).trim();
        }
    }
}
