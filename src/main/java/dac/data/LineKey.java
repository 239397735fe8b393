/*
 * Line keys add nothing to IdKey's number and stay at version 1.
 */
package dac.data;

/** The key of lines (table 3). */
public class LineKey extends IdKey {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 1;

    public LineKey() {
        super(CURRENT_VERSION);
    }
}
