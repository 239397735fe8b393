/*
 * Serves its tables through one JDBC connection that is opened on first use and shared by all
 * tables. Every stateful entry point is synchronized on the instance, so statements never overlap.
 * open creates each table's log if it is missing, and processRequestExecute appends a row or reads
 * the newest one. shutdown closes the connection, so the next open or request reconnects. Keys and
 * data are stored in their byte forms and rebuilt with fromBytes.
 */
package dac.servers;

import dac.data.Data;
import dac.data.DatabaseMethod;
import dac.data.Key;
import dac.data.filters.GenericFilter;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The tables the PDS source refuses, over JDBC: shadow snapshots (381) and the cycle-by-cycle
 * logs (124 + blender id - 1). Each is a log of records in the order added, a row holding the
 * written key and data. ADD and WRITE add a row; LAST reads the newest.
 */
class DataSourceSql implements DataSource {
    private final String jdbcUrl;
    /**
     * Null before the first open and after shutdown; processRequestExecute reconnects through open
     * when it is null.
     */
    private Connection connection;

    DataSourceSql(String jdbcUrl) {
        this.jdbcUrl = jdbcUrl;
    }

    private static boolean serves(int table) {
        // Matches the range DataServer.open offers to later sources, 124 to 379 and 381; table 380
        // is refused.
        return table == 381 || (table >= 124 && table < 380);
    }

    @Override
    public String getDescription() {
        return "SQL";
    }

    @Override
    public synchronized boolean open(int table) {
        if (!serves(table)) {
            return false;
        }
        try {
            if (connection == null) {
                connection = DriverManager.getConnection(jdbcUrl);
            }
            try (Statement statement = connection.createStatement()) {
                // Table names come from getDBName. ROW_NO auto-increments, so it records the order
                // rows were added, which LAST relies on.
                statement.execute("CREATE TABLE IF NOT EXISTS " + getDBName(table)
                        + " (ROW_NO BIGINT AUTO_INCREMENT PRIMARY KEY, RECORD_KEY VARBINARY, RECORD_DATA VARBINARY)");
            }
            return true;
        } catch (SQLException e) {
            // If getConnection failed, the connection stays null and the next request tries to
            // connect again.
            G2Server.err.println("(DataSourceSql:open) " + getDBName(table) + ": " + e.getMessage());
            return false;
        }
    }

    @Override
    public synchronized int processRequestExecute(RemoteClientId clientId, int table,
            DatabaseMethod operation, Key key, Data data) {
        if (!serves(table)) {
            return -1;
        }
        // Reconnects lazily, for example after shutdown; a failed reconnect answers -99.
        if (connection == null && !open(table)) {
            return -99;
        }
        try {
            switch (operation) {
                case ADD:
                // WRITE does not replace an earlier row: both methods append, so the log keeps
                // every version and LAST returns the latest.
                case WRITE:
                    try (PreparedStatement insert = connection.prepareStatement("INSERT INTO "
                            + getDBName(table) + " (RECORD_KEY, RECORD_DATA) VALUES (?, ?)")) {
                        // toBytes and fromBytes must be inverses, because LAST rebuilds the
                        // caller's key and data in place from these bytes.
                        insert.setBytes(1, key.toBytes());
                        insert.setBytes(2, data.toBytes());
                        insert.executeUpdate();
                    }
                    return 0;
                case LAST:
                    try (Statement query = connection.createStatement();
                         ResultSet row = query.executeQuery("SELECT RECORD_KEY, RECORD_DATA FROM "
                                 + getDBName(table) + " ORDER BY ROW_NO DESC LIMIT 1")) {
                        // An empty log answers 1, end of table, and leaves key and data untouched.
                        if (!row.next()) {
                            return 1;
                        }
                        key.fromBytes(row.getBytes(1));
                        data.fromBytes(row.getBytes(2));
                    }
                    return 0;
                default:
                    // Any other method answers -2, and since that is not -1 the server tries no
                    // later source.
                    return -2;
            }
        } catch (SQLException | IOException e) {
            G2Server.debug.println("(DataSourceSql:processRequestExecute) " + getDBName(table));
            e.printStackTrace(G2Server.debug);
            // Database and byte-conversion failures are logged to the debug stream and answer -99.
            return -99;
        }
    }

    @Override
    public <K extends Key, D extends Data> QueryResult<K, D> processMultiRequest(RemoteClientId clientId,
            int table, DatabaseMethod operation, GenericFilter<K, D> filter) {
        // No filtered queries: -2 for its own tables, and -1 for the rest so the server can try
        // the next source.
        return new QueryResult<>(serves(table) ? -2 : -1);
    }

    @Override
    public void upgradeDatabase(int table) {
    }

    @Override
    public synchronized boolean databaseConnected(int table) {
        return serves(table) && connection != null;
    }

    @Override
    public String getDBName(int table) {
        // Cycle logs are numbered from 1: table 124 gives CYCLE_BY_CYCLE_1 and table 379 gives
        // CYCLE_BY_CYCLE_256.
        return table == 381 ? "SHADOW_BLENDER" : "CYCLE_BY_CYCLE_" + (table - 123);
    }

    @Override
    public synchronized void shutdown() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            G2Server.debug.println("(DataSourceSql:shutdown) " + e.getMessage());
        }
        // Cleared even when close failed, so the next request reconnects.
        connection = null;
    }
}
