/*
 * Wraps the raw status byte and answers from bit 0 alone. The other bits are kept but never read,
 * so 0x01 and 0x03 both report high resolution.
 */
package dac.data;

import java.io.Serializable;

/** The extrusion-control status byte a blender sends with its thruput. */
public class ECStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Bit 0: the thruput is sent in tenths. */
    private static final int HIGH_RESOLUTION = 0x01;

    private final byte value;

    public ECStatus(byte value) {
        this.value = value;
    }

    public boolean isHighResolution() {
        return (value & HIGH_RESOLUTION) != 0;
    }
}
