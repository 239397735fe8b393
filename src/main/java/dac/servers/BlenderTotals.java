/*
 * Holds one decoded totals answer. Device.getTotals calls read on a reply, and callers then test
 * the per-hopper turnover bits and the CLEARED bit.
 */
package dac.servers;

import com.maguire.mlan.Mlan;

/** A blender's totals read (M-Lan 16). */
class BlenderTotals {
    /** Bit 15: the totals were cleared since the last read. */
    static final int CLEARED = 0x8000;

    /** Events since the last read: bit n-1 = hopper n's total turned over, and CLEARED. */
    int flags;
    /** Total of hoppers 1 to 12. */
    long[] totals = new long[12];
    /** Cycles run. */
    int cycleCount;
    private int systemType;

    /** Fills the fields from a totals answer. */
    void read(byte[] reply) {
        for (int i = 0; i < 12; i++) {
            // Hopper n's four-byte total starts at byte 2 + 4(n-1), so hopper 12 ends at byte 49,
            // just before the flags.
            totals[i] = Mlan.get(reply, 2 + 4 * i, 4);
        }
        flags = (int) Mlan.get(reply, 50, 2);
        cycleCount = (int) Mlan.get(reply, 52, 4);
        systemType = reply[56] & 0xFF;
    }

    /** True when the total of hopper (1 to 12) turned over since the last read. */
    boolean hasTotalOverflowed(int hopper) {
        // For example, hopper 3 tests bit 2, mask 4.
        return (flags & (1 << (hopper - 1))) != 0;
    }

    boolean isCleared() {
        return (flags & CLEARED) != 0;
    }

    int getSystemType() {
        return systemType;
    }
}
