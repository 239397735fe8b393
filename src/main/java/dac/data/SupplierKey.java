/*
 * Keys supplier records by id through IdKey, tagged with version 1.
 */
package dac.data;

/** The key of suppliers (table 12). */
public class SupplierKey extends IdKey {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 1;

    public SupplierKey() {
        super(CURRENT_VERSION);
    }
}
