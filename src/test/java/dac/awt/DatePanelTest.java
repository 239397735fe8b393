/*
 * Checks DatePanel's day picking across months. Starting from 31 January 2024, the test moves to
 * the next month and picks 29 February, a leap day. It then checks that the panel hid itself
 * before its mouse listener ran, that the listener ran once, and the date in each format.
 */
package dac.awt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.Test;

class DatePanelTest {
    @Test
    void pickingADayInAnotherMonthHidesThePanelAndTellsItsListener() {
        // Month 0 is January; the time of day, 15:20, must not survive the pick.
        DatePanel panel = new DatePanel(new GregorianCalendar(2024, 0, 31, 15, 20));
        assertEquals("01/31/2024", panel.formatDate(0));
        List<Object> sources = new ArrayList<>();
        panel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                sources.add(e.getComponent());
                // Runs inside the listener, so it proves the panel is already hidden when the
                // listener is told.
                assertFalse(panel.isVisible());
            }
        });
        button(panel, ">").doClick();
        button(panel, "29").doClick();

        // Exactly one release event, and its component is the panel itself.
        assertEquals(List.of(panel), sources);
        assertEquals("2024-02-29", panel.formatDate(2));
        assertEquals("29/02/2024", panel.formatDate(1));
        // The picked time is midnight of 29 February, so the earlier 15:20 is dropped.
        assertEquals(new GregorianCalendar(2024, 1, 29).getTimeInMillis(), panel.getTimeInMillis());
    }

    /**
     * Depth-first search of nested containers for a button with exactly this text; null when none
     * has it.
     */
    private static AbstractButton button(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
                return (AbstractButton) child;
            }
            if (child instanceof Container) {
                AbstractButton b = button((Container) child, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }
}
