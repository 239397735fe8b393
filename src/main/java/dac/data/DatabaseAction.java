/*
 * Pairs a table number or action code with the method used and the key and data involved, fixed
 * once built. The constructor keeps the caller's key and data objects, not copies, so later
 * changes to them show in the action.
 */
package dac.data;

import java.io.Serializable;

/** A change to a table (or a server action), as told to listeners and clients. */
public class DatabaseAction implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int code;
    private final DatabaseMethod method;
    private final Key key;
    private final Data data;

    /** code is the table number, or an action code such as 123 or 380. */
    public DatabaseAction(int code, DatabaseMethod method, Key key, Data data) {
        this.code = code;
        this.method = method;
        this.key = key;
        this.data = data;
    }

    public int getDatabaseCode() {
        return code;
    }

    public DatabaseMethod getMethod() {
        return method;
    }

    public Key getKey() {
        return key;
    }

    public Data getData() {
        return data;
    }
}
