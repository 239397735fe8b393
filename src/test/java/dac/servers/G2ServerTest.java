/*
 * Starts G2Server as its own java process with the test's class path, a temporary data folder and
 * a chosen RMI port, then drives it through the RemoteServer looked up in the RMI registry. start
 * waits for "Server ready" in the output or for the process to end, and stop destroys every
 * process started. The first test writes records, restarts the server on the same folder and
 * checks that the blenders come back; the second checks the exit code and message when the RMI
 * port is taken.
 */
package dac.servers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.maguire.gg.common.DeviceState;
import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.filters.GenericFilter;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.remote.RemoteRecord;
import dac.remote.RemoteServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server program started as a user starts it, in its own process, and used over RMI. */
class G2ServerTest {
    @TempDir
    Path tmp;
    /**
     * Every process is kept so AfterEach ends them even when an assertion fails part way.
     */
    final List<Process> processes = new ArrayList<>();

    @AfterEach
    void stop() throws Exception {
        for (Process p : processes) {
            p.destroy();
            p.waitFor(10, TimeUnit.SECONDS);
        }
    }

    /** Starts the server; waits until it is ready or has ended. */
    Process start(int port, String log) throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"),
                "-Ddac.data=" + tmp.resolve("data"), "-Ddac.rmiPort=" + port,
                G2Server.class.getName())
                .redirectOutput(tmp.resolve(log + ".out").toFile())
                .redirectError(tmp.resolve(log + ".err").toFile()).start();
        processes.add(p);
        // Polls every 100 ms up to 300 times, about 30 seconds, and stops early if the process
        // ends, so callers check the output themselves.
        for (int i = 0; i < 300 && p.isAlive() && !read(log + ".out").contains("Server ready"); i++) {
            Thread.sleep(100);
        }
        return p;
    }

    String read(String name) throws Exception {
        File f = tmp.resolve(name).toFile();
        // Gives an empty string while the redirected file does not exist yet.
        return f.exists() ? Files.readString(f.toPath()) : "";
    }

    /**
     * Binds port 0 to learn a free port and closes it at once; the port is only free as of that
     * moment.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static BlenderData blender(String desc) {
        BlenderData data = new BlenderData();
        data.setDesc(desc);
        data.setIAddress("127.0.0.1");
        data.setPort(9);
        return data;
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    void startsOnAnEmptyFolderServesClientsAndStartsBlendersOnRestart() throws Exception {
        int port = freePort();
        start(port, "first");
        assertTrue(read("first.out").contains("Server ready"), read("first.err"));
        // On an empty folder the security key cannot be read, yet the server still becomes ready
        // and creates Blender.key and Activity.data.
        assertTrue(read("first.err").contains("Unable to read security key"));
        assertTrue(Files.exists(tmp.resolve("data/Blender.key")));
        assertTrue(Files.exists(tmp.resolve("data/Activity.data")));

        RemoteServer server = (RemoteServer) LocateRegistry.getRegistry("localhost", port).lookup("G2Server");
        RemoteClientId a = server.connect();
        RemoteClientId b = server.connect();
        // Two connects give distinct client ids; b only reads actions, so it sees every write made
        // through a.
        assertNotEquals(a, b);
        assertTrue(Math.abs(server.getServerTime() - System.currentTimeMillis()) < 5000);
        assertEquals(0, server.remoteRequest(a, 0, DatabaseMethod.WRITE, new BlenderKey((short) 1), blender("Line 1")).result);
        assertEquals(0, server.remoteRequest(a, 0, DatabaseMethod.WRITE, new BlenderKey((short) 2), blender("Line 2")).result);
        SetupData setup = new SetupData();
        setup.setL(90);
        // The setup record is written under code 7 with L set to 90.
        assertEquals(0, server.remoteRequest(a, 7, DatabaseMethod.WRITE, new SetupKey(5), setup).result);

        RemoteRecord record = server.remoteRequest(a, 0, DatabaseMethod.GET, new BlenderKey((short) 2), new BlenderData());
        assertEquals("Line 2", ((BlenderData) record.data).getDesc().trim());
        assertEquals(90, ((SetupData) server.remoteRequest(a, 7, DatabaseMethod.GET, new SetupKey(5), new SetupData()).data).getL());
        // Lists both blenders written above through one filtered request.
        QueryResult list = server.multiRequest(a, 0, new GenericFilter<>(new BlenderKey(), new BlenderData(), "id > 0", 255));
        assertEquals(2, list.size());
        assertEquals(1, server.getShadowBlender(a, (short) 1).getId());

        // b sees all three writes: index 1 is blender 2 under code 0, index 2 the setup under code
        // 7. A second read returns none, so reading empties b's list.
        List<DatabaseAction> actions = server.getDatabaseActions(b);
        assertEquals(3, actions.size());
        assertEquals(0, actions.get(1).getDatabaseCode());
        assertEquals(2, ((BlenderKey) actions.get(1).getKey()).getId());
        assertEquals(7, actions.get(2).getDatabaseCode());
        assertEquals(0, server.getDatabaseActions(b).size());

        // The restart uses the same port and data folder, so both blender records must be found
        // again.
        processes.get(0).destroy();
        processes.get(0).waitFor(10, TimeUnit.SECONDS);
        start(port, "second");
        server = (RemoteServer) LocateRegistry.getRegistry("localhost", port).lookup("G2Server");
        RemoteClientId c = server.connect();
        assertNotNull(server.getShadowBlender(c, (short) 1));
        assertNotNull(server.getShadowBlender(c, (short) 2));
        // The pause gives the blender threads time to start before the record and the thread log
        // are read.
        Thread.sleep(1000);
        record = server.remoteRequest(c, 0, DatabaseMethod.GET, new BlenderKey((short) 1), new BlenderData());
        assertEquals("Line 1", ((BlenderData) record.data).getDesc().trim());
        assertNotEquals(DeviceState.ON_LINE, ((BlenderData) record.data).getState());
        assertTrue(read("second.err").contains("[Blender 2] Thread Start."), read("second.err"));
    }

    @Test
    void anRmiPortInUseGivesAClearError() throws Exception {
        // The open ServerSocket holds the port, so the server must exit with 1 within 30 seconds
        // and name the port in its error output.
        try (ServerSocket taken = new ServerSocket(0)) {
            Process p = start(taken.getLocalPort(), "taken");
            assertTrue(p.waitFor(30, TimeUnit.SECONDS));
            assertEquals(1, p.exitValue());
            assertTrue(read("taken.err").contains("RMI port " + taken.getLocalPort() + " is already in use"),
                    read("taken.err"));
        }
    }
}
