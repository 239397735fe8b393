/*
 * Extends the recipe download with named XT parameters, appended after the base key's fields as a
 * count followed by name and value pairs.
 */
package dac.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** A queued recipe download with XT parameters (field 7): each named parameter and its value. */
public class TypeSettingXTResponseKey extends TypeSettingResponseKey {
    private static final long serialVersionUID = 1L;

    /**
     * Both start empty, so write emits a count of 0 when no parameters were set.
     */
    private String[] xtNames = new String[0];
    private int[] xtSettings = new int[0];

    public TypeSettingXTResponseKey() {
        this("");
    }

    public TypeSettingXTResponseKey(String sourcePage) {
        super(sourcePage, 7);
    }

    public String[] getXTParameterNames() {
        return xtNames;
    }

    public void setXTParameterNames(String[] xtNames) {
        this.xtNames = xtNames;
    }

    public int[] getXTSettings() {
        return xtSettings;
    }

    public void setXTSettings(int[] xtSettings) {
        this.xtSettings = xtSettings;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        super.write(out);
        out.writeInt(xtNames.length);
        // Each value pairs with the name at the same index; names go through writeString with
        // width 8.
        for (int i = 0; i < xtNames.length; i++) {
            writeString(out, xtNames[i], 8);
            out.writeInt(xtSettings[i]);
        }
    }

    @Override
    public void read(DataInput in) throws IOException {
        super.read(in);
        int count = in.readInt();
        xtNames = new String[count];
        xtSettings = new int[count];
        for (int i = 0; i < count; i++) {
            // The width 8 matches write; trim drops surrounding whitespace, so a name with leading
            // or trailing spaces comes back shorter.
            xtNames[i] = readString(in, 8).trim();
            xtSettings[i] = in.readInt();
        }
    }
}
