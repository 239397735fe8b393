/*
 * Keys table 22 records by an id, passing version 1 to IdKey, which supplies all key behavior.
 */
package dac.data;

/** The key of the old shadow blender file (table 22, upgrade only). */
public class ShadowBlenderKey extends IdKey {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 1;

    public ShadowBlenderKey() {
        super(CURRENT_VERSION);
    }
}
