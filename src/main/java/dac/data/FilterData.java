/*
 * Saved-filter records add no fields to TextData and stay at version 1.
 */
package dac.data;

/** A record of saved filters (table 15). */
public class FilterData extends TextData {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 1;

    public FilterData() {
        super(CURRENT_VERSION);
    }
}
