/*
 * Line history records add no fields to TextData and stay at version 1.
 */
package dac.data;

/** A record of line history (table 17). */
public class LineHistoryData extends TextData {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 1;

    public LineHistoryData() {
        super(CURRENT_VERSION);
    }
}
