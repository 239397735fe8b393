/*
 * Builds the report rows eagerly in the constructor, then serves the title, range, headers and
 * rows to a Reporter.
 */
package dac.reports;

import dac.data.Database;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The rows of an Activity Logger report, read from a TempActivity table. */
public class ActivityLoggerLoader {
    private final String range;
    private final List<String[]> rows = new ArrayList<>();

    /**
     * Reads every record of db in key (time) order as a date text and a message, then closes
     * db. The Reporter lays the rows out by metrics; range is the header's range label.
     */
    public ActivityLoggerLoader(ReportMetrics metrics, Database db, String range) {
        this.range = range;
        // One key and one data object are reused for every record, so each row copies out fresh
        // strings.
        TempActivityKey key = new TempActivityKey();
        TempActivityData data = new TempActivityData();
        // Uses the default locale and time zone, so the same time prints differently on other
        // machines.
        DateFormat format = DateFormat.getDateTimeInstance();
        try {
            boolean found = db.first(key, data);
            // row starts at 1 and rises with each record; it is passed to next along with the
            // reused key and data.
            for (long row = 1; found; row++) {
                rows.add(new String[] { format.format(new Date(key.getDate())), data.getMessage() });
                found = db.next(key, data, row);
            }
            db.close();
        }
        catch (IOException e) {
            // On IOException the rows read so far stay and close is skipped.
            System.err.println("(ActivityLoggerLoader):");
            e.printStackTrace();
        }
    }

    public String getTitle() {
        return "Activity Logger";
    }

    public String getRange() {
        return range;
    }

    public String[] getHeaders() {
        return new String[] { "Date", "Message" };
    }

    /** Each row's cells: the date text and the message. */
    public List<String[]> getRows() {
        return rows;
    }
}
