/*
 * Gateway keys add nothing to IdKey's four-byte number and stay at version 1.
 */
package dac.data;

/** The key of gateways (table 1, upgrade only). */
public class GatewayKey extends IdKey {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 1;

    public GatewayKey() {
        super(CURRENT_VERSION);
    }
}
