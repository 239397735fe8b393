/*
 * Checks privileges by looking up the logged-in user's record in table 10 on every call, so
 * adding, removing or changing users takes effect at once. While security is on, logIn must
 * succeed before hasPrivilege grants a remote client anything. The names logIn stores are kept
 * only in memory.
 */
package dac.servers;

import dac.data.DatabaseMethod;
import dac.data.SecurityData;
import dac.data.SecurityKey;
import dac.remote.RemoteClientId;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Who a client is and what it may do. Security is on while the Security table (10) holds a user;
 * a client then has the user name it logged in with and that user's privilege bits. The server's
 * own client, and every client while security is off, has every privilege.
 */
class SecurityServer {
    private final DataServer dataServer;
    private final RemoteClientId serverClient = new RemoteClientId(0);
    /**
     * Maps each client to its trimmed user name; a failed logIn leaves any earlier name in place.
     */
    private final Map<RemoteClientId, String> users = new ConcurrentHashMap<>();

    SecurityServer(DataServer dataServer) {
        this.dataServer = dataServer;
    }

    /** The client id the server's own parts use. */
    RemoteClientId getServerClient() {
        return serverClient;
    }

    /** True while the Security table holds a user. */
    boolean isSecurityEnabled() {
        return dataServer.processRequest(serverClient, 10, DatabaseMethod.GET_RECORD_COUNT,
                new SecurityKey(), new SecurityData(), false) > 0;
    }

    /**
     * Logs a client in as a user of the Security table.
     *
     * @return true if the user exists
     */
    boolean logIn(RemoteClientId clientId, String userId) {
        if (0 != dataServer.processRequest(serverClient, 10, DatabaseMethod.GET,
                new SecurityKey(userId), new SecurityData(), false)) {
            return false;
        }
        users.put(clientId, userId.trim());
        return true;
    }

    /** The user name the client logged in with, or null. */
    String getUserName(RemoteClientId clientId) {
        // ConcurrentHashMap.get throws on a null key, so a null client is answered here.
        return clientId == null ? null : users.get(clientId);
    }

    /**
     * Whether the client holds a privilege.
     *
     * @param privilege the number of the privilege bit
     */
    boolean hasPrivilege(RemoteClientId clientId, long privilege) {
        // Remote clients from G2RemoteServer are numbered from 1, so only the server's own parts
        // match id 0.
        if (serverClient.equals(clientId) || !isSecurityEnabled()) {
            return true;
        }
        String user = getUserName(clientId);
        if (user == null) {
            return false;
        }
        SecurityData data = new SecurityData();
        if (0 != dataServer.processRequest(serverClient, 10, DatabaseMethod.GET, new SecurityKey(user),
                data, false)) {
            return false;
        }
        // Tests bit number privilege of the user's privileges; e.g. privilege 3 of 0b1010 shifts
        // to 1, so it is held.
        return ((data.getPrivilege() >>> privilege) & 1) != 0;
    }
}
