package dac.reports;

/** The description of a report slot of the PDS data source. */
public class ReportHeader {
}
