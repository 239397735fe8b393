package dac.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** The key of a scheduled report (table 21): its id, kept at 20 characters. */
public class SchedReportKey extends Key {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = SchedReportData.CURRENT_VERSION;
    public static final int ID_WIDTH = 20;

    private String reportId = "";

    public SchedReportKey() {
        super(CURRENT_VERSION);
    }

    public SchedReportKey(String reportId) {
        this();
        this.reportId = reportId;
    }

    /** The id as stored, padded with spaces. */
    public String getReportId() {
        return reportId;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        writeString(out, reportId, ID_WIDTH);
    }

    @Override
    public void read(DataInput in) throws IOException {
        reportId = readString(in, ID_WIDTH);
    }
}
