/*
 * Material data adds no fields to TextData; it differs from other text records only by its
 * version, 3.
 */
package dac.data;

/** A material (table 2): its description. Every version has this layout. */
public class GeneralMaterialData extends TextData {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 3;

    public GeneralMaterialData() {
        super(CURRENT_VERSION);
    }
}
