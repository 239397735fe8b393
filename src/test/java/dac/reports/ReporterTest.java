/*
 * Checks that ActivityLoggerLoader reads rows in time order and that Reporter pages them under the
 * header. The page count is computed from the row space left after header and footer. An empty
 * report must still print exactly one page.
 */
package dac.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dac.data.Pds;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReporterTest {
    @TempDir
    Path dir;

    @Test
    void rowsAreReadInTimeOrderAndPagedUnderTheHeader() throws Exception {
        Pds db = new Pds(dir.toString(), "TempActivity", TempActivityKey.class, TempActivityData.class);
        TempActivityKey key = new TempActivityKey();
        TempActivityData data = new TempActivityData();
        // Inserted newest first, one second apart, so the time order the loader returns is not the
        // insert order.
        for (int i = 24; i >= 0; i--) {
            key.setDate(1_700_000_000_000L + i * 1000L);
            data.setMessage("row " + i);
            db.insert(key, data);
        }
        ReportMetrics metrics = new ReportMetrics();
        metrics.headHeight = 95;
        metrics.footHeight = 20;
        ActivityLoggerLoader loader = new ActivityLoggerLoader(metrics, db, "a - b");
        List<String[]> rows = loader.getRows();
        assertEquals(25, rows.size());
        // Column 1 holds the message.
        assertEquals("row 0", rows.get(0)[1]);
        assertEquals("row 24", rows.get(24)[1]);

        // 100 + 95 + 20 points: room for few rows, so 25 rows take several pages.
        PageFormat pf = new PageFormat();
        Paper paper = new Paper();
        // An imageable height of 215 leaves exactly 100 points for rows between the 95-point
        // header and 20-point footer.
        paper.setImageableArea(10, 10, 400, 215);
        pf.setPaper(paper);
        Reporter<ActivityLoggerLoader> reporter = new Reporter<>(loader, metrics);
        Graphics2D g = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB).createGraphics();
        int line = g.getFontMetrics(new java.awt.Font(metrics.fontName, java.awt.Font.PLAIN, metrics.fontSize)).getHeight();
        // Ceiling of 25 rows over rows per page; with a 15-point line that is 6 rows a page and 5
        // pages.
        int pages = (25 + 100 / line - 1) / (100 / line);
        assertEquals(Printable.PAGE_EXISTS, reporter.print(g, pf, pages - 1));
        // One past the last page returns NO_SUCH_PAGE.
        assertEquals(Printable.NO_SUCH_PAGE, reporter.print(g, pf, pages));

        // An empty report still prints its header page.
        Pds empty = new Pds(dir.toString(), "Empty", TempActivityKey.class, TempActivityData.class);
        Reporter<ActivityLoggerLoader> none = new Reporter<>(new ActivityLoggerLoader(metrics, empty, "a - b"), metrics);
        // An empty report still prints its header page, and only that page.
        assertEquals(Printable.PAGE_EXISTS, none.print(g, pf, 0));
        assertEquals(Printable.NO_SUCH_PAGE, none.print(g, pf, 1));
    }
}
