/*
 * Checks two Util helpers against hand-worked values: getSQLTime must give the same digits as
 * ActivityKey's fields packed into one decimal number, and calcMatTP must split a rate across
 * hopper types.
 */
package dac.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.maguire.gg.common.MaterialType;
import dac.data.ActivityKey;
import java.util.Calendar;
import org.junit.jupiter.api.Test;

class UtilTest {

    /** The activity clause packs the key's fields and compares them with getSQLTime. */
    @Test
    void sqlTimeIsTheKeysFieldsPacked() {
        Calendar cal = Calendar.getInstance();
        // clear() zeroes the millisecond field that getInstance fills from the clock, so the +7
        // and +2007 offsets give exact milliseconds.
        cal.clear();
        cal.set(2024, Calendar.DECEMBER, 31, 23, 59, 58);
        // The second time lands two seconds later, past midnight at the year's end, so it checks
        // that year, month and day all roll over.
        long[] times = {cal.getTimeInMillis() + 7, cal.getTimeInMillis() + 2007};
        for (long t : times) {
            ActivityKey key = new ActivityKey();
            key.setTime(t);
            long packed = key.getField("year") * 10000000000000L + key.getField("month") * 100000000000L
                    + key.getField("day") * 1000000000L + key.getField("hour") * 10000000L
                    + key.getField("minute") * 100000L + key.getField("second") * 1000L
                    + key.getField("millisecond");
            assertEquals(Long.toString(packed), Util.getSQLTime(t));
        }
        assertEquals("20241231235958007", Util.getSQLTime(times[0]));
        assertEquals("20250101000000007", Util.getSQLTime(times[1]));
    }

    /** Percent hoppers take their share of the rate as the Activity Logger reads it, naturals split the rest. */
    @Test
    void calcMatTPSplitsTheRate() {
        MaterialType[] types = {MaterialType.REGRIND, MaterialType.COLOR, MaterialType.NATURAL,
            MaterialType.NATURAL, MaterialType.OFF, MaterialType.ADDITIVE};
        short[] settings = {2000, 50, 3, 1, 40, 1000};
        int[] xt = {10, 0, 1, 1, 1, 100};
        long[] out = new long[6];
        Util.calcMatTP(1000, types, settings, xt, out);
        // The naturals' 487 and 162 are the 650 left after 200 + 50 + 100, split 3:1 by their
        // settings with fractions dropped; the OFF hopper gets 0 despite its setting of 40.
        assertArrayEquals(new long[] {200, 50, 487, 162, 0, 100}, out);
    }
}
