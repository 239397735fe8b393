package dac.reports;

import dac.data.Database;

/** A report database; the report tables 22 to 121 of the PDS data source. */
public abstract class Rdb implements Database {
}
