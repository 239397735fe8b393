/*
 * Looks up the pause between commands for a device type by its ordinal; every listed type gets 100
 * ms.
 */
package dac.servers;

import com.maguire.gg.common.DeviceType;

/** M-Lan pacing: the pause between two commands to a blender, by device type. */
class MlanServer {
    /** Milliseconds between commands, indexed by DeviceType ordinal (WSB, MGF, MGF_PLUS). */
    static long[] mlanDelay = {100, 100, 100};

    static long GetMlanDelay(DeviceType type) {
        return mlanDelay[type.ordinal()];
    }
}
