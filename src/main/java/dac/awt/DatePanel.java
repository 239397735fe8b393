/*
 * Shows a month grid of day buttons between previous and next arrows. date holds the picked day
 * and shown holds the first of the month on view. showMonth rebuilds the whole grid on each arrow
 * press and each pick. After the listeners are told, the owner reads the result through formatDate
 * or getTimeInMillis.
 */
package dac.awt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A month picker. Picking a day hides the panel and then tells its mouse listeners of a
 * release with the panel as the source, so that its owner takes the new date.
 */
public class DatePanel extends JPanel {
    /** The date formats, by the index the client's preferences keep. */
    private static final String[] FORMATS = { "MM/dd/yyyy", "dd/MM/yyyy", "yyyy-MM-dd" };

    /** The picked day, at midnight. */
    private final Calendar date;
    /** The first day of the month shown. */
    private final Calendar shown;
    private final JLabel monthLabel = new JLabel("", JLabel.CENTER);
    /**
     * Seven columns and as many rows as needed, filled in order: weekday names, blanks before day
     * 1, then the days.
     */
    private final JPanel days = new JPanel(new GridLayout(0, 7));

    public DatePanel(Calendar day) {
        super(new BorderLayout());
        // Cloned so picks never move the caller's Calendar and the midnight truncation below stays
        // local.
        date = (Calendar) day.clone();
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        shown = (Calendar) date.clone();
        // Day 1 is needed because showMonth counts the leading blanks from this date's weekday.
        shown.set(Calendar.DAY_OF_MONTH, 1);

        JButton prev = new JButton("<");
        JButton next = new JButton(">");
        prev.addActionListener(e -> showMonth(-1));
        next.addActionListener(e -> showMonth(1));
        JPanel head = new JPanel(new BorderLayout());
        head.add(prev, BorderLayout.WEST);
        head.add(monthLabel, BorderLayout.CENTER);
        head.add(next, BorderLayout.EAST);
        add(head, BorderLayout.NORTH);
        add(days, BorderLayout.CENTER);
        setBorder(BorderFactory.createLineBorder(Color.GRAY));
        // A step of 0 fills the grid for the starting month without moving it.
        showMonth(0);
    }

    /** Shows the month step months from the one shown, sized for a container with no layout. */
    private void showMonth(int step) {
        // Steps are -1, 0 or 1 here; 0 only redraws.
        shown.add(Calendar.MONTH, step);
        monthLabel.setText(new SimpleDateFormat("MMMM yyyy").format(shown.getTime()));
        // Old labels and buttons are removed first, or each redraw would append another month.
        days.removeAll();
        // getShortWeekdays is indexed 1 (SUNDAY) to 7, so index 0 is never used below.
        String[] names = new DateFormatSymbols().getShortWeekdays();
        int first = shown.getFirstDayOfWeek();
        for (int i = 0; i < 7; i++) {
            // Names start at the locale's first weekday and wrap. With first = 2 (MONDAY), i = 6
            // gives (1 + 6) % 7 + 1 = 1, Sunday.
            days.add(new JLabel(names[(first - 1 + i) % 7 + 1], JLabel.CENTER));
        }
        // Counts how many weekdays day 1 falls after the first weekday. For example, a first
        // weekday of Monday (2) and a 1st on a Thursday (5) give (5 - 2 + 7) % 7 = 3 blanks.
        for (int i = (shown.get(Calendar.DAY_OF_WEEK) - first + 7) % 7; i > 0; i--) {
            days.add(new JLabel());
        }
        // Only the picked date's own month marks a day, so the same day number in other months
        // stays plain.
        boolean pickedMonth = shown.get(Calendar.YEAR) == date.get(Calendar.YEAR)
                && shown.get(Calendar.MONTH) == date.get(Calendar.MONTH);
        for (int d = 1; d <= shown.getActualMaximum(Calendar.DAY_OF_MONTH); d++) {
            JButton button = new JButton(String.valueOf(d));
            button.setMargin(new Insets(1, 1, 1, 1));
            if (pickedMonth && d == date.get(Calendar.DAY_OF_MONTH)) {
                button.setForeground(Color.RED);
            }
            // A copy of d, because the lambda can only capture an effectively final local.
            int day = d;
            button.addActionListener(e -> pick(day));
            days.add(button);
        }
        // A parent with no layout never sizes its children, so without this the panel would keep
        // its old bounds and clip months that need more rows.
        setSize(getPreferredSize());
        revalidate();
        repaint();
    }

    private void pick(int day) {
        // set(year, month, day) leaves the zeroed time fields alone, so date stays at midnight.
        date.set(shown.get(Calendar.YEAR), shown.get(Calendar.MONTH), day);
        // Redraws so the red mark moves to the new day before the panel is next shown.
        showMonth(0);
        setVisible(false);
        // Position 0,0, no modifiers and a click count of 1; only the source identifies the panel.
        MouseEvent release = new MouseEvent(this, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 0, 0, 1, false);
        // Listeners run in registration order on the calling thread, after the panel is hidden.
        for (MouseListener listener : getMouseListeners()) {
            listener.mouseReleased(release);
        }
    }

    /** The picked date in the format of the given index (the first format for an unknown one). */
    public String formatDate(int index) {
        // A new SimpleDateFormat per call uses the default locale and time zone; an index such as
        // 5 or -1 falls back to MM/dd/yyyy.
        return new SimpleDateFormat(FORMATS[index >= 0 && index < FORMATS.length ? index : 0]).format(date.getTime());
    }

    /** The picked day's midnight, local time. */
    public long getTimeInMillis() {
        return date.getTimeInMillis();
    }
}
