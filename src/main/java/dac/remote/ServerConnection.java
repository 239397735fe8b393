/*
 * Pairs a RemoteServer with the id that connect returned, so later calls can pass both together.
 */
package dac.remote;

/** A client's connection: the server and the id it gave the client. */
public class ServerConnection {
    public final RemoteServer server;
    public final RemoteClientId clientId;

    public ServerConnection(RemoteServer server, RemoteClientId clientId) {
        this.server = server;
        this.clientId = clientId;
    }
}
