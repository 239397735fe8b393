/*
 * Implemented by each store that DataServer chains. The server offers a request to each store in
 * turn and moves on only when the answer is -1. So a source must answer -1, including in
 * processMultiRequest's result, for every table it does not own.
 */
package dac.servers;

import dac.data.Data;
import dac.data.DatabaseMethod;
import dac.data.Key;
import dac.data.filters.GenericFilter;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;

/** A store of tables behind the data server. */
public interface DataSource {
    String getDescription();

    /** Opens a table, creating its storage if missing. */
    boolean open(int table);

    /**
     * Carries out one request; returns 0 on success, 1 at the end of the table,
     * a record count, or an error code: -1 when this source does not serve the
     * table, -2 invalid operation, -3 record exists, -4 record does not exist.
     */
    int processRequestExecute(RemoteClientId clientId, int table, DatabaseMethod operation,
            Key key, Data data);

    <K extends Key, D extends Data> QueryResult<K, D> processMultiRequest(RemoteClientId clientId,
            int table, DatabaseMethod operation, GenericFilter<K, D> filter);

    /** Brings the table's files up to the current record versions. */
    void upgradeDatabase(int table);

    boolean databaseConnected(int table);

    String getDBName(int table);

    void shutdown();
}
