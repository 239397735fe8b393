/*
 * Line records add no fields to TextData and stay at version 1.
 */
package dac.data;

/** A record of lines (table 3). */
public class LineData extends TextData {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 1;

    public LineData() {
        super(CURRENT_VERSION);
    }
}
