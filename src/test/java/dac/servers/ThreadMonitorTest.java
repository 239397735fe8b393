/*
 * Checks ThreadMonitor with a 50 ms limit and G2Server.err redirected: ThreadInfo 7 is not
 * reported before the limit passes, is reported exactly once after 100 ms of silence however often
 * check runs, and after checkIn and remThread no further report appears. G2Server.err is restored
 * in finally.
 */
package dac.servers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

class ThreadMonitorTest {
    /** A silent thread is reported once per silence; leaving ends the watch. */
    @Test
    void reportsAThreadThatStopsCheckingIn() throws Exception {
        ThreadMonitor monitor = new ThreadMonitor();
        monitor.limit = 50;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        PrintStream err = G2Server.err;
        G2Server.err = new PrintStream(text, true);
        try {
            monitor.addThread(new ThreadInfo((short) 7));
            monitor.check();
            assertEquals("", text.toString());
            Thread.sleep(100);
            monitor.check();
            monitor.check();
            // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is
            // the number of times the message appears.
            assertEquals(1, text.toString().split("blender 7 has not checked in", -1).length - 1);
            monitor.checkIn();
            monitor.check();
            Thread.sleep(100);
            monitor.remThread();
            monitor.check();
            assertEquals(1, text.toString().split("blender 7 has not checked in", -1).length - 1);
        } finally {
            G2Server.err = err;
        }
    }
}
