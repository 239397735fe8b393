/*
 * Keys AIMS settings by IdKey at version 1 and adds nothing else.
 */
package dac.data;

/** The key of AIMS settings (table 11). */
public class AIMSKey extends IdKey {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 1;

    public AIMSKey() {
        super(CURRENT_VERSION);
    }
}
