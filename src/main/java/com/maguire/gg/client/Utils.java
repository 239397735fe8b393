/*
 * Lightens colors for panels that sit on a colored background.
 */
package com.maguire.gg.client;

import java.awt.Color;

/** Small helpers for the client screens. */
public class Utils {
    /** A lighter shade of color, a third of the way to white, for panels set on it. */
    public static Color adjustColor(Color color) {
        // Each channel moves a third of its distance to 255, using integer division. For example,
        // 90 becomes 90 + 165 / 3 = 145, and 255 stays 255, so results never leave 0 to 255.
        return new Color(color.getRed() + (255 - color.getRed()) / 3,
                color.getGreen() + (255 - color.getGreen()) / 3,
                color.getBlue() + (255 - color.getBlue()) / 3);
    }
}
