/*
 * Maps extrusion control modes to and from wire codes by declaration position.
 */
package com.maguire.gg.common;

/** The extrusion control mode of a blender; its value is its code on the wire. */
public enum XCMode {
    NONE, YIELD_X, YIELD_T, YIELD_D;

    public static XCMode valueOf(int value) {
        // Unknown codes such as 4 or -1 give NONE instead of throwing.
        return value >= 0 && value < values().length ? values()[value] : NONE;
    }
}
