/*
 * Holds one text record of table 22, with version and streaming inherited from TextData.
 */
package dac.data;

/** A record of the old shadow blender file (table 22, upgrade only). */
public class ShadowBlenderData extends TextData {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 1;

    public ShadowBlenderData() {
        super(CURRENT_VERSION);
    }
}
