package dac.remote;

/** A client's session on one table; the data server keeps its cursor. */
public class SessionId extends RemoteClientId {
    private static final long serialVersionUID = 1L;

    private final RemoteClientId client;
    private final int table;

    public SessionId(int id, RemoteClientId client, int table) {
        super(id);
        this.client = client;
        this.table = table;
    }

    public RemoteClientId getClient() {
        return client;
    }

    public int getTable() {
        return table;
    }
}
