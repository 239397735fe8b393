/*
 * Keys a scheduled report by its id, held as the NameKey name. The version follows
 * SchedReportData.CURRENT_VERSION, so key and data stay on the same version.
 */
package dac.data;

/** The key of a scheduled report (table 21): its id. */
public class SchedReportKey extends NameKey {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = SchedReportData.CURRENT_VERSION;

    public SchedReportKey() {
        this("");
    }

    public SchedReportKey(String reportId) {
        super(CURRENT_VERSION, reportId);
    }

    public String getReportId() {
        return getName();
    }
}
