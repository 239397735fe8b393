/*
 * Maps hopper material kinds to integer codes by declaration position, with OFF as the fallback
 * for unknown codes.
 */
package com.maguire.gg.common;

/** The material a hopper holds; its value is its code on the wire and in files. */
public enum MaterialType {
    OFF, REGRIND, NATURAL, ADDITIVE, COLOR;

    public int getValue() {
        // The code is the ordinal, so reordering the constants changes stored and wire values.
        return ordinal();
    }

    public static MaterialType valueOf(int value) {
        // Out-of-range codes such as -1 or 5 give OFF instead of throwing.
        return value >= 0 && value < values().length ? values()[value] : OFF;
    }
}
