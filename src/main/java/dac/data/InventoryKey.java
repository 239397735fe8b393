/*
 * Inventory keys add nothing to IdKey's number and stay at version 1.
 */
package dac.data;

/** The key of inventory (table 16). */
public class InventoryKey extends IdKey {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 1;

    public InventoryKey() {
        super(CURRENT_VERSION);
    }
}
