/*
 * Declares the RMI calls a client makes after connect, each carrying the RemoteClientId it got
 * there.
 */
package dac.remote;

import dac.data.Data;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.Key;
import dac.data.ShadowBlender;
import dac.data.filters.GenericFilter;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

/** The server's calls for its clients, bound in the RMI registry as "G2Server". */
public interface RemoteServer extends Remote {
    /** A new client id; the server keeps the database actions for it from now on. */
    RemoteClientId connect() throws RemoteException;

    /** The server clock, in milliseconds. */
    long getServerTime() throws RemoteException;

    /** The database actions posted since the client's last call. */
    List<DatabaseAction> getDatabaseActions(RemoteClientId clientId) throws RemoteException;

    /**
     * Performs one operation on table with method, returning the result code along with the key
     * and data in a RemoteRecord.
     */
    RemoteRecord remoteRequest(RemoteClientId clientId, int table, DatabaseMethod method,
            Key key, Data data) throws RemoteException;

    /**
     * Uses raw types because the filter's key and data types vary by table; the filter carries the
     * start key and size.
     */
    @SuppressWarnings("rawtypes")
    QueryResult multiRequest(RemoteClientId clientId, int table, GenericFilter filter)
            throws RemoteException;

    ShadowBlender getShadowBlender(RemoteClientId clientId, short id) throws RemoteException;
}
