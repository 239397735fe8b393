/*
 * Inventory records add no fields to TextData and stay at version 1.
 */
package dac.data;

/** A record of inventory (table 16). */
public class InventoryData extends TextData {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 1;

    public InventoryData() {
        super(CURRENT_VERSION);
    }
}
