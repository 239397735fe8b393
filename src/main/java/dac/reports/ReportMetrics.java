/*
 * Sets Reporter's defaults: 8-point SansSerif, with 60 points above the rows and 20 below.
 */
package dac.reports;

/** The font and the heights of the header and footer of a printed report, in points. */
public class ReportMetrics {
    public String fontName = "SansSerif";
    public int fontSize = 8;
    public int headHeight = 60;
    public int footHeight = 20;
}
