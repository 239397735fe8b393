/*
 * Keys recipes by name through NameKey at version 1; the no-argument form uses an empty name.
 */
package dac.data;

/** The key of a blender recipe (table 8): its name. */
public class WSBRecipeKey extends NameKey {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 1;

    public WSBRecipeKey() {
        this("");
    }

    public WSBRecipeKey(String name) {
        super(CURRENT_VERSION, name);
    }
}
