/*
 * Holds a scheduled report's description and writes it with writeUTF whatever the version, so
 * records of versions 1 to 3 read the same.
 */
package dac.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** A scheduled report (table 21): its description. Versions 1 to 3 have the same layout. */
public class SchedReportData extends Data {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 3;

    private String desc = "";

    public SchedReportData() {
        super(CURRENT_VERSION);
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        // writeUTF prefixes a two-byte length, so a description whose modified UTF-8 form passes
        // 65535 bytes throws UTFDataFormatException.
        out.writeUTF(desc);
    }

    @Override
    public void read(DataInput in) throws IOException {
        desc = in.readUTF();
    }
}
