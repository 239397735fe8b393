/*
 * Wraps one DatabaseAction with the DataServer as its source; postDatabaseAction builds one per
 * action and hands the same event to every listener.
 */
package dac.servers;

import dac.data.DatabaseAction;

import java.util.EventObject;

/** A database action posted by the data server. */
public class DatabaseActionEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final DatabaseAction action;

    public DatabaseActionEvent(Object source, DatabaseAction action) {
        super(source);
        this.action = action;
    }

    public DatabaseAction getDatabaseAction() {
        return action;
    }
}
