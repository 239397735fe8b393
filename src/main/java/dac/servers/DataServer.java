/*
 * Routes each request through the sources list in order. The PDS source built in the constructor
 * always comes first, and later sources get the tables it answers with -1. A successful request
 * with notify set is wrapped in a DatabaseAction and handed to every listener synchronously. Each
 * session maps a SessionId to a one-element cursor array: processSessionRequest moves it, and
 * insertRecord and deleteRecord shift it, so sources must report every insert and delete to keep
 * open cursors on the same row. open only visits the sources present when it runs.
 */
package dac.servers;

import dac.data.Data;
import dac.data.Database;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.Key;
import dac.data.filters.GenericFilter;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.remote.SessionId;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The hub of every data request: forwards each to the first data source that
 * serves its table, keeps the sessions (a cursor on one table each) and tells
 * its listeners of the changes made with notify set.
 */
public class DataServer {
    /** The tables of the PDS source. */
    static final int PDS_TABLES = 23;

    /**
     * Kept apart from the list so open can tell the PDS source's table range from the others'.
     */
    private final DataSourcePds pds;
    /**
     * Copy-on-write lists let requests iterate while a source or listener is added from another
     * thread.
     */
    private final List<DataSource> sources = new CopyOnWriteArrayList<>();
    private final List<DatabaseActionListener> listeners = new CopyOnWriteArrayList<>();
    /** The record number each open session is at. */
    private final Map<SessionId, long[]> cursors = new HashMap<>();
    /**
     * Incremented under the lock, so session ids start at 1 and each open gets a new one until the
     * int wraps.
     */
    private int lastSessionId;

    public DataServer(String dataDir, boolean demo) {
        pds = new DataSourcePds(this, dataDir, demo);
        sources.add(pds);
    }

    /** Adds a source for the tables the earlier ones refuse. */
    public void addDataSource(DataSource source) {
        sources.add(source);
    }

    /**
     * Upgrades, then opens, every table of every source: tables 0 to 22 of the
     * PDS source (missing files are created empty), and the shadow snapshots
     * (381) and the cycle logs (124 to 379) of the later sources.
     */
    public void open() {
        for (DataSource source : sources) {
            for (int table = 0; table < 382; table++) {
                // Each source is offered only its own tables: table 23 goes to no source, and
                // table 124 only to the sources after the PDS one.
                if (source == pds ? table < PDS_TABLES : table == 381 || table >= 124 && table < 380) {
                    // Upgrades first so that open finds the files at the current record version.
                    source.upgradeDatabase(table);
                    source.open(table);
                }
            }
        }
    }

    /**
     * Carries out a request at the first source that serves the table; returns
     * its result, or -1 when none does. On success (0) with notify set, the
     * listeners are told at once, on this thread.
     */
    public int processRequest(RemoteClientId clientId, int table, DatabaseMethod method,
            Key key, Data data, boolean notify) {
        int result = -1;
        for (DataSource source : sources) {
            // A source that does not serve the table answers -1, and the next one is tried; any
            // other answer, error codes included, stops the search.
            result = source.processRequestExecute(clientId, table, method, key, data);
            if (result != -1) {
                break;
            }
        }
        // Only result 0 is posted, so end of table, counts and errors are never broadcast. The
        // action takes key.copy() and data.copy() rather than the caller's objects.
        if (result == 0 && notify) {
            postDatabaseAction(new DatabaseAction(table, method, key.copy(), data.copy()));
        }
        return result;
    }

    /** Runs a filtered query at the first source that serves the table. */
    public <K extends Key, D extends Data> QueryResult<K, D> processMultiRequest(RemoteClientId clientId,
            int table, DatabaseMethod method, GenericFilter<K, D> filter) {
        // Each source returns a QueryResult whose result is -1 for a table it does not serve; if
        // every source refuses, the last refusal is returned.
        QueryResult<K, D> result = null;
        for (DataSource source : sources) {
            result = source.processMultiRequest(clientId, table, method, filter);
            if (result.result != -1) {
                break;
            }
        }
        return result;
    }

    public void addDatabaseActionListener(DatabaseActionListener listener) {
        listeners.add(listener);
    }

    /** Tells every listener of the action, on this thread. */
    public void postDatabaseAction(DatabaseAction action) {
        DatabaseActionEvent event = new DatabaseActionEvent(this, action);
        for (DatabaseActionListener listener : listeners) {
            listener.dbAction(event);
        }
    }

    /** A new session of the client on the table; its cursor is before the first record. */
    public synchronized SessionId openSession(RemoteClientId clientId, int table) {
        // The cursor starts at -1, so a NEXT as the first step reads row 0.
        SessionId session = new SessionId(++lastSessionId, table);
        cursors.put(session, new long[] {-1});
        return session;
    }

    public synchronized void closeSession(SessionId session) {
        cursors.remove(session);
    }

    /**
     * A request in a session, made by a source holding the lock on db: FIRST,
     * GET and GET_NEXT set the cursor to the record read, NEXT reads the record
     * after it. Returns 0, 1 at the end of the table, -4 for a missing key, or
     * -2 for any other method or a closed session.
     */
    public int processSessionRequest(SessionId session, Database db, DatabaseMethod method,
            Key key, Data data) {
        long[] cursor;
        synchronized (this) {
            // Only the map lookup is locked here; the database calls below run under the caller's
            // lock on db, not this one.
            cursor = cursors.get(session);
        }
        if (cursor == null) {
            return -2;
        }
        try {
            long row;
            switch (method) {
                case FIRST:
                    row = db.first(key, data) ? 0 : -1;
                    break;
                case NEXT:
                    // NEXT reads row cursor+1: from -1 it reads row 0, and from row 5 it reads row
                    // 6.
                    row = db.next(key, data, cursor[0] + 1) ? cursor[0] + 1 : -1;
                    break;
                case GET_NEXT:
                    // The row number from getNext is taken as is; -1 means the end of the table.
                    row = db.getNext(key, data);
                    break;
                case GET:
                    // A missing key answers -4 rather than 1 and leaves the cursor unchanged.
                    row = db.find(key, data, false);
                    if (row == -1) {
                        return -4;
                    }
                    break;
                default:
                    return -2;
            }
            // End of table answers 1 and leaves the cursor where it was.
            if (row == -1) {
                return 1;
            }
            synchronized (this) {
                // Locked because insertRecord and deleteRecord change the same array under this
                // lock.
                cursor[0] = row;
            }
            return 0;
        } catch (IOException e) {
            G2Server.debug.println("(DataServer:processSessionRequest):");
            e.printStackTrace(G2Server.debug);
            // A read failure answers -99 and leaves the cursor unchanged.
            return -99;
        }
    }

    /** A record was inserted at recNo: sessions on the table at or past it move on by one. */
    public synchronized void insertRecord(long recNo, int table) {
        for (Map.Entry<SessionId, long[]> e : cursors.entrySet()) {
            // A cursor at row 7 moves to 8 when a row is inserted at 5 or 7, and stays put for an
            // insert at 9; cursors still at -1 never move.
            if (e.getKey().getTable() == table && e.getValue()[0] >= recNo) {
                e.getValue()[0]++;
            }
        }
    }

    /** The record at recNo was deleted: sessions on the table at or past it move back by one. */
    public synchronized void deleteRecord(long recNo, int table) {
        for (Map.Entry<SessionId, long[]> e : cursors.entrySet()) {
            // A cursor on the deleted row moves back one, so the next NEXT reads the row that
            // followed it. A delete at 0 takes a cursor at 0 back to -1.
            if (e.getKey().getTable() == table && e.getValue()[0] >= recNo) {
                e.getValue()[0]--;
            }
        }
    }
}
