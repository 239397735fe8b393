/*
 * G2Client hands each listener its server connection and every database action polled from the
 * server, on the Swing thread.
 */
package dac.screens;

import dac.data.DatabaseAction;
import dac.remote.ServerConnection;

/** A screen told by G2Client of its server connection and of the server's database actions. */
interface DatabaseListener {
    void setRemoteServer(ServerConnection conn);

    void databaseActionPerformed(DatabaseAction action);
}
