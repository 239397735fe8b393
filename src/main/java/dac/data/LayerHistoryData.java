/*
 * Layer history records add no fields to TextData and stay at version 1.
 */
package dac.data;

/** A record of layer history (table 18). */
public class LayerHistoryData extends TextData {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 1;

    public LayerHistoryData() {
        super(CURRENT_VERSION);
    }
}
