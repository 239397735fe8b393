/*
 * Static helpers for time formatting, string padding and splitting a blender's rate among its
 * hoppers.
 */
package dac.util;

import com.maguire.gg.common.MaterialType;

import java.util.Calendar;

/** Small static helpers shared by the server and the client. */
public final class Util {
    /**
     * Private so the class is never instantiated.
     */
    private Util() {
    }

    /**
     * The local time of t packed into one decimal number, yyyyMMddHHmmssSSS, as the activity
     * clauses compare it with year * 10^13 + month * 10^11 + ... + millisecond (month 1 to 12).
     * Example: 2024-05-01 13:05:07.042 gives "20240501130507042".
     */
    public static String getSQLTime(long t) {
        // Uses the default time zone, so the same t gives different strings on machines in
        // different zones.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(t);
        // Calendar.MONTH counts from 0, hence the + 1.
        return String.format("%04d%02d%02d%02d%02d%02d%03d", cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
                cal.get(Calendar.SECOND), cal.get(Calendar.MILLISECOND));
    }

    /** s followed by spaces up to width characters; a longer s is returned whole. */
    public static String pad(String s, int width) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < width) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * Splits the blender rate among its hoppers into thruput. A natural hopper's setting divided
     * by its XT (0 counts as 1) is its parts of what is left. A regrind, color or additive
     * hopper's setting is a percent of the rate once divided by its XT times 10 (10 when XT is 0,
     * 100 when XT is 100), as the Activity Logger reads it; off hoppers get 0. Example: rate 1000,
     * regrind 200 and color 50 (XT 1), naturals 3 and 1 give 200, 50, 562 and 187.
     */
    public static void calcMatTP(long rate, MaterialType[] types, short[] settings, int[] xtSettings,
            long[] thruput) {
        // left starts at the full rate, and each non-natural hopper's thruput is taken out of it
        // for the naturals to share.
        double left = rate;
        double parts = 0;
        for (int i = 0; i < types.length; i++) {
            int xt = xtSettings[i];
            // The natural share counts only in the first pass; a setting of 6 with XT 2 adds 3
            // parts.
            double setting = (double) settings[i] / (xt == 0 ? 1 : xt);
            // Cleared first, so an off hopper always ends at 0.
            thruput[i] = 0;
            if (types[i] == MaterialType.NATURAL) {
                parts += setting;
            } else if (types[i] != MaterialType.OFF) {
                // rate * settings[i] is long arithmetic, then the double divisor applies; XT 100
                // divides by 100 rather than 1000.
                thruput[i] = (long) (rate * settings[i] / (xt == 100 ? 100.0 : xt == 0 ? 10 : xt * 10.0) / 100);
                left -= thruput[i];
            }
        }
        for (int i = 0; i < types.length; i++) {
            // parts > 0 avoids dividing by zero when no natural hopper has a setting; the naturals
            // then keep 0.
            if (types[i] == MaterialType.NATURAL && parts > 0) {
                // The cast truncates, so shares of 562.5 and 187.5 become 562 and 187, and the
                // hoppers can total slightly below rate.
                thruput[i] = (long) (left * settings[i] / (xtSettings[i] == 0 ? 1 : xtSettings[i]) / parts);
            }
        }
    }
}
