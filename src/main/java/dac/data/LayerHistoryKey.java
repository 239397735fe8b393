/*
 * Layer history keys add nothing to IdKey's number and stay at version 1.
 */
package dac.data;

/** The key of layer history (table 18). */
public class LayerHistoryKey extends IdKey {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 1;

    public LayerHistoryKey() {
        super(CURRENT_VERSION);
    }
}
