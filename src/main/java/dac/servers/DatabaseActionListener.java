/*
 * Registered through DataServer.addDatabaseActionListener and called synchronously on the posting
 * thread.
 */
package dac.servers;

import java.util.EventListener;

/** Told of the database actions the data server posts. */
public interface DatabaseActionListener extends EventListener {
    void dbAction(DatabaseActionEvent event);
}
