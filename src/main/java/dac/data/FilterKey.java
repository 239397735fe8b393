/*
 * Saved-filter keys add nothing to IdKey's four-byte number, at version 1.
 */
package dac.data;

/** The key of saved filters (table 15). */
public class FilterKey extends IdKey {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 1;

    public FilterKey() {
        super(CURRENT_VERSION);
    }
}
