/*
 * Usage record for one period whose text fields are written with writeUTF, so its length grows
 * with the tag and code texts rather than being fixed. All twelve hopper slots are always written,
 * including empty codes and zero totals.
 */
package dac.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A material usage record (table 5): the tag's value and the start of the period, and per hopper
 * the material code and the amount used.
 */
public class MaterialUsageData extends Data {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 1;

    private String tagValue = "";
    private long startTime;
    private String[] matCode = new String[12];
    private long[] total = new long[12];

    public MaterialUsageData() {
        super(CURRENT_VERSION);
        // Codes start empty because writeUTF throws on null; the tag starts empty for the same
        // reason.
        java.util.Arrays.fill(matCode, "");
    }

    public String getTagValue() {
        return tagValue;
    }

    public void setTagValue(String tagValue) {
        this.tagValue = tagValue;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public String getMatCode(int hopper) {
        return matCode[hopper];
    }

    public void setMatCode(String code, int hopper) {
        matCode[hopper] = code;
    }

    public long getTotal(int hopper) {
        return total[hopper];
    }

    public void setTotal(long amount, int hopper) {
        total[hopper] = amount;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        // Each string costs two length bytes plus its modified UTF-8 bytes and may not exceed
        // 65535 encoded bytes. An empty tag and 12 empty codes give 2 + 8 + 12 × (2 + 8) = 130
        // bytes.
        out.writeUTF(tagValue);
        out.writeLong(startTime);
        for (int i = 0; i < 12; i++) {
            out.writeUTF(matCode[i]);
            out.writeLong(total[i]);
        }
    }

    @Override
    public void read(DataInput in) throws IOException {
        tagValue = in.readUTF();
        startTime = in.readLong();
        for (int i = 0; i < 12; i++) {
            matCode[i] = in.readUTF();
            total[i] = in.readLong();
        }
    }
}
