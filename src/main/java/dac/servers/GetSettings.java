/*
 * Decodes a settings reply at fixed offsets into package fields; result turns true only once read
 * has filled them all.
 */
package dac.servers;

import com.maguire.gg.common.MaterialType;
import com.maguire.mlan.Mlan;

import java.util.Arrays;

/** A blender's settings read (M-Lan 18): hoppers, recipe, operator, work order. */
class GetSettings {
    /** True when the blender answered. */
    boolean result;
    /** Material type of hoppers 1 to 12; OFF when not read. */
    MaterialType[] types = new MaterialType[12];
    /** Setting of hoppers 1 to 12. */
    short[] settings = new short[12];
    int recipe;
    int operator;
    int workOrder;
    private int systemType;
    private boolean newTotals;

    GetSettings() {
        Arrays.fill(types, MaterialType.OFF);
    }

    /** Fills the fields from a settings answer. */
    void read(byte[] reply) {
        // Hopper i's type is byte 2+i and its setting the two bytes at 14+2i, so hopper 3 (i 2)
        // uses bytes 4 and 18; the reply needs at least 52 bytes.
        for (int i = 0; i < 12; i++) {
            types[i] = MaterialType.valueOf(reply[2 + i]);
            settings[i] = (short) Mlan.get(reply, 14 + 2 * i, 2);
        }
        recipe = (int) Mlan.get(reply, 38, 4);
        operator = (int) Mlan.get(reply, 42, 4);
        workOrder = (int) Mlan.get(reply, 46, 4);
        // Masked so the type reads as 0 to 255.
        systemType = reply[50] & 0xFF;
        newTotals = reply[51] != 0;
        result = true;
    }

    int getSystemType() {
        return systemType;
    }

    /** True when the totals changed since they were last read. */
    boolean hasNewTotals() {
        return newTotals;
    }
}
