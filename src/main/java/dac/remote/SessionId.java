/*
 * Adds a table number to a client id; equals and hashCode ignore the table.
 */
package dac.remote;

/** A client's session on one table; the data server keeps its cursor. */
public class SessionId extends RemoteClientId {
    private static final long serialVersionUID = 1L;

    private final int table;

    public SessionId(int id, int table) {
        super(id);
        this.table = table;
    }

    public int getTable() {
        return table;
    }
}
