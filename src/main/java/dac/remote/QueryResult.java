/*
 * Collects a query's key and data pairs as G2Record entries in the order add is called, and hands
 * them out by iteration.
 */
package dac.remote;

import dac.data.Data;
import dac.data.G2Record;
import dac.data.Key;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The records a multi-record query found, in key order, with its result code. */
public class QueryResult<K extends Key, D extends Data> implements Iterable<G2Record>, Serializable {
    private static final long serialVersionUID = 1L;

    /** 0 on success, else an error code such as -2 (invalid operation). */
    public int result;
    /** The number of records that matched. */
    public int noRecords;
    /**
     * size() counts this list; add never changes noRecords, so the two are set separately.
     */
    private final List<G2Record> records = new ArrayList<>();

    public QueryResult(int result) {
        this.result = result;
    }

    public void add(K key, D data) {
        records.add(new G2Record(key, data));
    }

    public int size() {
        return records.size();
    }

    @Override
    public Iterator<G2Record> iterator() {
        // Returns the live list's iterator, so a remove through it drops the record.
        return records.iterator();
    }
}
