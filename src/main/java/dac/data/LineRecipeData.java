/*
 * Line recipe records add no fields to TextData and stay at version 1.
 */
package dac.data;

/** A record of line recipes (table 4). */
public class LineRecipeData extends TextData {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 1;

    public LineRecipeData() {
        super(CURRENT_VERSION);
    }
}
