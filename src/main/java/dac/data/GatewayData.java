/*
 * Gateway records add nothing to TextData's layout and stay at version 1.
 */
package dac.data;

/** A record of gateways (table 1, upgrade only). */
public class GatewayData extends TextData {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 1;

    public GatewayData() {
        super(CURRENT_VERSION);
    }
}
