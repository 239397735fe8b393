/*
 * Names the blender kinds and tells the loss-in-weight ones apart; BlenderData stores them by
 * ordinal.
 */
package com.maguire.gg.common;

/** The kind of a blender: a weigh scale blender or a loss-in-weight feeder. */
public enum DeviceType {
    WSB, MGF, MGF_PLUS;

    /** True for loss-in-weight devices. */
    public boolean isLIW() {
        // Every kind except WSB counts, so both MGF and MGF_PLUS are loss-in-weight.
        return this != WSB;
    }
}
