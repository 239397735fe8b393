/*
 * Material codes are NameKey names that start empty. A new key therefore writes 20 spaces until a
 * code is read into it.
 */
package dac.data;

/**
 * The key of a material (table 2): its code. Every version has this layout; the upgrade takes any
 * file as version 3.
 */
public class GeneralMaterialKey extends NameKey {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 3;

    public GeneralMaterialKey() {
        super(CURRENT_VERSION, "");
    }
}
