/*
 * Holds one supplier's text for table 12, streamed by TextData at version 1.
 */
package dac.data;

/** A record of suppliers (table 12). */
public class SupplierData extends TextData {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 1;

    public SupplierData() {
        super(CURRENT_VERSION);
    }
}
