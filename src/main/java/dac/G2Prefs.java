/*
 * Holds the shared colors and fonts for client fields and buttons as constants, so every screen
 * uses one look.
 */
package dac;

import java.awt.Color;
import java.awt.Font;

/** The client's fixed look for fields and buttons. */
public class G2Prefs {
    public static final Color FIELD_BG = Color.WHITE;
    public static final Color FIELD_FG = Color.BLACK;
    public static final Font FIELD_FONT = new Font(Font.DIALOG, Font.PLAIN, 12);
    public static final Font BUTTON_FONT = new Font(Font.DIALOG, Font.BOLD, 12);
}
