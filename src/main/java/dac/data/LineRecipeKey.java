/*
 * Line recipe keys add nothing to IdKey's number and stay at version 1.
 */
package dac.data;

/** The key of line recipes (table 4). */
public class LineRecipeKey extends IdKey {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 1;

    public LineRecipeKey() {
        super(CURRENT_VERSION);
    }
}
