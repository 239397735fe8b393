/*
 * Names the polling states of a blender; BlenderData stores them by ordinal, so their order is
 * part of its format.
 */
package com.maguire.gg.common;

/** The polling state of a blender. */
public enum DeviceState {
    UNKNOWN, NOT_INIT, OFF_LINE, ON_LINE, DISABLED
}
