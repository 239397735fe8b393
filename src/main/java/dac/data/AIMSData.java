/*
 * Stores AIMS settings at version 1 and adds no fields to TextData.
 */
package dac.data;

/** A record of AIMS settings (table 11). */
public class AIMSData extends TextData {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 1;

    public AIMSData() {
        super(CURRENT_VERSION);
    }
}
