/*
 * Reads the settings, claims the RMI registry port and starts the server's parts through MlanDac.
 * Only then does it export a G2RemoteServer and bind it as "G2Server", so clients can find it only
 * once everything behind it runs. The static streams are where the other classes print.
 */
package dac.servers;

import dac.remote.RemoteServer;

import java.io.File;
import java.io.PrintStream;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.ExportException;
import java.rmi.server.UnicastRemoteObject;

/**
 * The server program: its log streams and its start. Settings are system properties: dac.data
 * (data folder, default "data"), dac.rmiPort (default 1099), dac.dongle (the dongle's COM port,
 * default none), dac.jdbc (URL of the SQL data source, default an H2 database in the data
 * folder) and dac.demo (default false).
 */
class G2Server {
    static PrintStream out = System.out;
    static PrintStream err = System.err;
    static PrintStream debug = System.err;

    /** The text of message id in the server's language; the default text here. */
    static String getText(short id, String text) {
        return text;
    }

    public static void main(String[] args) throws Exception {
        String dataDir = System.getProperty("dac.data", "data");
        // A dac.rmiPort that is not a number falls back to 1099.
        int port = Integer.getInteger("dac.rmiPort", 1099);
        String dongleComPort = System.getProperty("dac.dongle", "");
        String jdbcUrl = System.getProperty("dac.jdbc",
                "jdbc:h2:" + new File(dataDir, "sql").getAbsolutePath());
        // Boolean.getBoolean gives true only when the property is "true", in any case.
        boolean demo = Boolean.getBoolean("dac.demo");

        Registry registry;
        try {
            // The registry is created before the store is opened, so a taken port ends the program
            // with status 1 before anything starts; the return only satisfies the compiler.
            registry = LocateRegistry.createRegistry(port);
        } catch (ExportException e) {
            err.println("RMI port " + port + " is already in use: " + e.getCause());
            System.exit(1);
            return;
        }
        new File(dataDir).mkdirs();
        MlanDac.start(dataDir, dongleComPort, jdbcUrl, demo);
        // Port 0 exports the object on any free port.
        RemoteServer server = (RemoteServer) UnicastRemoteObject.exportObject(
                new G2RemoteServer(MlanDac.getDataServer()), 0);
        registry.rebind("G2Server", server);
        out.println("Server ready: G2Server on RMI port " + port + ", data in "
                + new File(dataDir).getAbsolutePath());
    }
}
