/*
 * Decides from a chip's version text which commands it supports and which poll steps to run. The
 * version is scaled to an integer and compared with the first-version column of one ordered table.
 * Adding a row therefore adds a lookup and, if flagged, a poll step at that place in the order.
 */
package dac.data;

import java.util.ArrayList;
import java.util.List;

/**
 * What a blender chip version implements. A version reads "major.minor" ("6.00"); a version that
 * cannot be read counts as the oldest chip. Commands 512+n are poll steps, not wire codes.
 */
public class ChipVersion {
    /** Command, first version (x100) having it, 1 if it is a poll step; poll steps in poll order. */
    private static final int[][] COMMANDS = {
        {22, 0, 1},        // all parameters
        {49, 0, 1},        // system and software type (hourly)
        {85, 0, 1},        // weight units (hourly)
        {53, 0, 1},        // status
        {29, 0, 1},        // thruput
        {64, 0, 1},        // steady rate
        {31, 500, 1},      // yield
        {57, 500, 1},      // downstream rate
        {60, 500, 1},      // extrusion control mode
        {61, 500, 1},      // target PTR
        {84, 500, 1},      // batch information
        {121, 600, 1},     // extended yield
        {512 + 2, 500, 1}, // XCV parameter
        {512 + 4, 500, 1}, // TCV parameter
        {512 + 8, 500, 1}, // LTP parameter
        {512 + 9, 600, 1}, // XOF parameter
        {512 + 5, 0, 1},   // cycles: settings, then totals when new
        {24, 0, 0},        // clear totals
        {68, 500, 0},      // set parameter
        {69, 500, 0},      // get parameter
        {512 + 3, 500, 0}, // totals report turnover and clear through flags
    };

    /**
     * Scales to hundredths and rounds, so "6.00" gives 600 and "5.5" gives 550. Null, blank or
     * non-numeric text throws inside the try and yields 0, which still passes every row whose
     * first version is 0.
     */
    private static int number(String version) {
        try {
            return (int) Math.round(Double.parseDouble(version.trim()) * 100);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** True when that chip version has the command. */
    public static boolean isCommandImplemented(int command, String version) {
        int number = number(version);
        // The first row with that command decides; a command found in no row is false.
        for (int[] c : COMMANDS) {
            if (c[0] == command) {
                return number >= c[1];
            }
        }
        return false;
    }

    /** The poll steps of that chip version, in poll order. */
    public static List<Short> getCommands(String version) {
        int number = number(version);
        List<Short> list = new ArrayList<>();
        for (int[] c : COMMANDS) {
            // Example: "5.00" gives 500, which drops 121 and 512 + 9 (both need 600) but keeps the
            // other flagged rows in table order.
            if (c[2] == 1 && number >= c[1]) {
                list.add((short) c[0]);
            }
        }
        return list;
    }
}
