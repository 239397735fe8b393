/*
 * Contract shared by table stores: callers open the table, then move records through Key and Data
 * objects that each call fills in or reads from. A record number is a position in key order, so
 * inserting or deleting a record shifts the number of every record after it. Numbers from earlier
 * calls hold only until the next change.
 */
package dac.data;

import java.io.IOException;

/**
 * A table of records kept in key order; a record number is the position of
 * its record in that order.
 */
public interface Database {
    boolean isOpen();

    boolean open();

    boolean exists();

    /** Creates empty files, replacing existing ones when overwrite is true. */
    void create(boolean overwrite) throws IOException;

    void close() throws IOException;

    /** Inserts a record; returns its record number, or -1 if the key exists. */
    long insert(Key key, Data data) throws IOException;

    /** Deletes a record; returns its former record number, or -1 if missing. */
    long delete(Key key) throws IOException;

    /** Reads the first record into key and data; false if there is none. */
    boolean first(Key key, Data data) throws IOException;

    /** Reads the record at position row into key and data; false past the end. */
    boolean next(Key key, Data data, long row) throws IOException;

    /**
     * Finds the record of key; reads its data, or writes data over it when
     * update is true. Returns its record number, or -1 if missing.
     */
    long find(Key key, Data data, boolean update) throws IOException;

    /**
     * Counts the records now in the table; valid rows for next run from 0 to one less than this.
     */
    long getRecordCount() throws IOException;

    /** Reads the first record whose key follows key; returns its record number, or -1. */
    long getNext(Key key, Data data) throws IOException;

    /** Writes a record, over one with the same key; returns its record number, or -1. */
    long write(Key key, Data data) throws IOException;
}
