/*
 * Paginates the loader's rows on demand. The print system calls print with increasing page indexes
 * until it returns NO_SUCH_PAGE, and each call recomputes the rows per page and the page count
 * from the metrics and the page size. Printable may be asked for the same page more than once, so
 * print draws only from the loader's rows and keeps no state between calls.
 */
package dac.reports;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.List;

/**
 * Prints a loader's report: on every page a header with the title, the range and the column
 * headings, as many rows as fit, and a footer with the page number.
 */
public class Reporter<T extends ActivityLoggerLoader> implements Printable {
    private final T loader;
    private final ReportMetrics metrics;

    public Reporter(T loader, ReportMetrics metrics) {
        this.loader = loader;
        this.metrics = metrics;
    }

    /** Prints the report on the default printer, or on the one the print dialog picks when asked. */
    public void sendToPrinter(boolean showDialog) {
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setJobName(loader.getTitle());
        job.setPrintable(this);
        try {
            // printDialog returns false on cancel, so nothing prints.
            if (!showDialog || job.printDialog()) {
                job.print();
            }
        }
        catch (PrinterException e) {
            System.err.println("(Reporter:sendToPrinter):");
            e.printStackTrace();
        }
    }

    @Override
    public int print(Graphics g, PageFormat pf, int page) {
        Font font = new Font(metrics.fontName, Font.PLAIN, metrics.fontSize);
        FontMetrics fm = g.getFontMetrics(font);
        int line = fm.getHeight();
        int x = (int) pf.getImageableX();
        int y = (int) pf.getImageableY();
        int width = (int) pf.getImageableWidth();
        int height = (int) pf.getImageableHeight();
        // At least 1 even when the header and footer leave no room. For example, a height of 720
        // with 60 and 20 reserved and a 10-point line height gives 64 rows.
        int perPage = Math.max(1, (height - metrics.headHeight - metrics.footHeight) / line);
        List<String[]> rows = loader.getRows();
        // Rounded up, and 1 when there are no rows, so an empty report still prints its header and
        // footer; 130 rows at 64 per page give 3 pages.
        int pages = Math.max(1, (rows.size() + perPage - 1) / perPage);
        if (page >= pages) {
            return NO_SUCH_PAGE;
        }

        g.setClip(x, y, width, height);
        g.setFont(font.deriveFont(Font.BOLD, metrics.fontSize + 4f));
        g.drawString(loader.getTitle(), x, y + g.getFontMetrics().getAscent());
        g.setFont(font);
        // The range sits two lines below the top, under the larger title.
        g.drawString(loader.getRange(), x, y + 2 * line + fm.getAscent());

        // The date column is as wide as the widest date text on the page.
        int from = page * perPage;
        int to = Math.min(rows.size(), from + perPage);
        String[] headers = loader.getHeaders();
        int dateWidth = fm.stringWidth(headers[0]);
        for (int i = from; i < to; i++) {
            dateWidth = Math.max(dateWidth, fm.stringWidth(rows.get(i)[0]));
        }
        int messageX = x + dateWidth + fm.stringWidth("  ");
        // Rows start headHeight below the top; the rule and the headings sit half a line above
        // that.
        int top = y + metrics.headHeight;
        g.drawString(headers[0], x, top - line / 2 - fm.getDescent());
        g.drawString(headers[1], messageX, top - line / 2 - fm.getDescent());
        g.drawLine(x, top - line / 2, x + width, top - line / 2);

        for (int i = from; i < to; i++) {
            // Each row's baseline is one line below the previous one, starting an ascent below
            // top.
            int base = top + (i - from) * line + fm.getAscent();
            g.drawString(rows.get(i)[0], x, base);
            g.drawString(rows.get(i)[1], messageX, base);
        }

        String foot = "Page " + (page + 1) + " of " + pages;
        // Centred horizontally, with its descent touching the bottom of the imageable area.
        g.drawString(foot, x + (width - fm.stringWidth(foot)) / 2, y + height - fm.getDescent());
        return PAGE_EXISTS;
    }
}
