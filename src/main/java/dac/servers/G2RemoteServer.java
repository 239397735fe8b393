/*
 * Serves remote clients' requests and relays the data server's database actions to them. connect
 * hands each client an id from 1 up and a queue. The constructor registers this object as the data
 * server's listener, so dbAction appends every action to each live queue. A client drains its
 * queue by polling getDatabaseActions, which also refreshes its idle clock. remoteRequest routes a
 * single-record request to the activity logger, a running blender or the data server, while
 * multiRequest always goes to the data server.
 */
package dac.servers;

import dac.data.BlenderKey;
import dac.data.Data;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.Key;
import dac.data.ShadowBlender;
import dac.data.filters.GenericFilter;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.remote.RemoteRecord;
import dac.remote.RemoteServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The server's calls for its clients. Each connected client has a queue of the data server's
 * database actions, emptied by its getDatabaseActions; a queue not asked for in ten minutes is
 * dropped. Setup requests (table 7) go through the activity logger, requests on table 0 for a
 * running blender through that blender.
 */
class G2RemoteServer implements RemoteServer, DatabaseActionListener {
    private static final long IDLE_TIME = 10 * 60 * 1000;

    private final DataServer dataServer;
    /** Client 0 is the server's own. */
    private final AtomicInteger nextClient = new AtomicInteger(1);
    /**
     * Per-client queues; each queue's own lock guards its two fields, and the map's concurrency
     * guards adding and dropping queues.
     */
    private final Map<RemoteClientId, ClientQueue> queues = new ConcurrentHashMap<>();

    G2RemoteServer(DataServer dataServer) {
        this.dataServer = dataServer;
        dataServer.addDatabaseActionListener(this);
    }

    @Override
    public RemoteClientId connect() {
        RemoteClientId clientId = new RemoteClientId(nextClient.getAndIncrement());
        queues.put(clientId, new ClientQueue());
        return clientId;
    }

    @Override
    public long getServerTime() {
        return System.currentTimeMillis();
    }

    @Override
    public List<DatabaseAction> getDatabaseActions(RemoteClientId clientId) {
        // An unknown or dropped client gets a fresh empty queue, so after being idle it misses the
        // actions queued meanwhile but keeps working.
        ClientQueue queue = queues.computeIfAbsent(clientId, id -> new ClientQueue());
        synchronized (queue) {
            queue.lastCall = System.currentTimeMillis();
            List<DatabaseAction> actions = queue.actions;
            // Swapping in a new list under the lock means the returned list is never added to
            // after it is handed out.
            queue.actions = new ArrayList<>();
            return actions;
        }
    }

    @Override
    public RemoteRecord remoteRequest(RemoteClientId clientId, int table, DatabaseMethod method,
            Key key, Data data) {
        // Passed on as the handler's notify flag, true only for modifying methods.
        boolean notify = method.isModification();
        int result;
        // For table 0 the key must be a BlenderKey; a blender with no running thread falls through
        // to the data server.
        G2Blender blender = table == 0 ? MlanDac.getBlender(((BlenderKey) key).getId()) : null;
        if (table == 7) {
            result = MlanDac.getActivityLogger().processRequest(clientId, table, method, key, data, notify);
        } else if (blender != null) {
            result = blender.processRequest(clientId, method, key, data, notify);
        } else {
            result = dataServer.processRequest(clientId, table, method, key, data, notify);
        }
        // The reply carries the same key and data objects, as the handler left them.
        return new RemoteRecord(result, key, data);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public QueryResult multiRequest(RemoteClientId clientId, int table, GenericFilter filter) {
        return dataServer.processMultiRequest(clientId, table, DatabaseMethod.GET_MULTIPLE_RECORDS, filter);
    }

    @Override
    public ShadowBlender getShadowBlender(RemoteClientId clientId, short id) {
        G2Blender blender = MlanDac.getBlender(id);
        return blender == null ? new ShadowBlender(id) : blender.getShadowBlender();
    }

    /**
     * Queues a copy of the action for every client: a shadow blender changes once it is posted.
     */
    @Override
    public void dbAction(DatabaseActionEvent event) {
        // Skips the serialized copy when nobody is connected.
        if (queues.isEmpty()) {
            return;
        }
        // One copy is made per event, and the same object goes into every queue.
        DatabaseAction action = copy(event.getDatabaseAction());
        long now = System.currentTimeMillis();
        for (Map.Entry<RemoteClientId, ClientQueue> entry : queues.entrySet()) {
            ClientQueue queue = entry.getValue();
            synchronized (queue) {
                if (now - queue.lastCall > IDLE_TIME) {
                    // ConcurrentHashMap allows removing while iterating; a client idle for over
                    // ten minutes, e.g. whose last call was 601000 ms ago, is dropped instead of
                    // fed.
                    queues.remove(entry.getKey());
                } else {
                    queue.actions.add(action);
                }
            }
        }
    }

    private static DatabaseAction copy(DatabaseAction action) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Closing the object stream before toByteArray flushes its buffered bytes; the action
            // and everything it holds must be serializable, or the IOException becomes an
            // IllegalStateException.
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(action);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (DatabaseAction) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static class ClientQueue {
        long lastCall = System.currentTimeMillis();
        List<DatabaseAction> actions = new ArrayList<>();
    }
}
