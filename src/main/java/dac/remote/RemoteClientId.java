/*
 * Wraps an int id with value equality, so ids can be compared and hashed by value.
 */
package dac.remote;

import java.io.Serializable;

/** Identifies a client of the server. */
public class RemoteClientId implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int id;

    public RemoteClientId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        // Requires the exact same class, so a SessionId never equals a RemoteClientId with the
        // same id.
        return o != null && o.getClass() == getClass() && ((RemoteClientId) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
