/*
 * Holds the one Device, built from the dongle's COM port, and hands it out by number; any number
 * but 1 gives null.
 */
package dac.servers;

/** The server's devices: device 1 is the M-Lan interface, the only one. */
class DeviceManager {
    private final Device mlan;

    /** @param dongleComPort the dongle's COM port, empty for none */
    DeviceManager(String dongleComPort) {
        mlan = new Device(dongleComPort);
    }

    /** Device n, or null when there is none. */
    Device getDevice(int n) {
        return (n == 1) ? mlan : null;
    }
}
