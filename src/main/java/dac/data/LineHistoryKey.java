/*
 * Line history keys add nothing to IdKey's number and stay at version 1.
 */
package dac.data;

/** The key of line history (table 17). */
public class LineHistoryKey extends IdKey {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 1;

    public LineHistoryKey() {
        super(CURRENT_VERSION);
    }
}
