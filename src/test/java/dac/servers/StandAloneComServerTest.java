/*
 * Runs StandAloneComServer on its own thread as a bridge configured by "tty:tcpPort:baud", and
 * sends one command per TCP connection with StandIn.exchange. The first test checks a full reply,
 * a padded short reply, an unknown code and an unplayed id against a StandIn, then uses a second
 * bridge whose serial side is a plain ServerSocket the test answers by hand. The second test
 * checks that a missing device throws and that the TCP port is released.
 */
package dac.servers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.maguire.mlan.Mlan;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class StandAloneComServerTest {
    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    void bridgesEachClientCommandToTheSerialLine() throws Exception {
        try (StandIn standIn = new StandIn(1)) {
            int port = freePort();
            // The serial side is a socat pseudo-terminal linked to the StandIn's port.
            StandAloneComServer bridge = new StandAloneComServer(standIn.tty(standIn.port) + ":" + port + ":9600");
            Thread thread = new Thread(bridge);
            thread.start();
            try {
                byte[] full = StandIn.exchange(port, Mlan.frame(1, Mlan.TOTALS));
                assertEquals(59, full.length);
                assertEquals(Mlan.TOTALS, full[1]);
                // The checksum must hold over all 59 bytes of the reply.
                assertTrue(Mlan.testCheckSum(full, 0, 59));

                // nothing new: the short answer padded to 59 bytes, its checksum at index 58
                byte[] padded = StandIn.exchange(port, Mlan.frame(1, Mlan.TOTALS));
                assertEquals(59, padded.length);
                assertEquals(32, padded[1]);
                assertEquals(1 + 32, padded[58]);
                assertArrayEquals(new byte[56], Arrays.copyOfRange(padded, 2, 58));

                // a code the table does not know: closed with no bytes
                assertEquals(0, StandIn.exchange(port, new byte[] {1, 99, 100}).length);

                // an id nobody plays: no reply, closed after the timeout
                long start = System.currentTimeMillis();
                assertEquals(0, StandIn.exchange(port, Mlan.frame(7, Mlan.TOTALS)).length);
                // At least 1500 ms must pass before the close, showing the bridge waited for an
                // answer.
                assertTrue(System.currentTimeMillis() - start >= 1500);

                // stray serial bytes between two commands do not end the next client's wait early
                try (ServerSocket line = new ServerSocket(0)) {
                    int port2 = freePort();
                    StandAloneComServer bridge2 = new StandAloneComServer(standIn.tty(line.getLocalPort()) + ":" + port2 + ":9600");
                    Thread thread2 = new Thread(bridge2);
                    thread2.start();
                    try (Socket serial = line.accept()) {
                        // A 4-byte ACK for id 1 carrying 6, sealed by Mlan.
                        byte[] ack = Mlan.seal(new byte[4], 1, Mlan.ACK, (byte) 6);
                        for (int n = 0; n < 2; n++) {
                            // exchange blocks until the bridge closes the connection, so it runs
                            // asynchronously while this thread serves the serial side.
                            CompletableFuture<byte[]> reply = CompletableFuture.supplyAsync(() -> {
                                try {
                                    return StandIn.exchange(port2, Mlan.frame(1, Mlan.KEY_STROKE, (byte) '5'));
                                } catch (IOException e) {
                                    throw new UncheckedIOException(e);
                                }
                            });
                            serial.getInputStream().readNBytes(4);
                            Thread.sleep(300);
                            serial.getOutputStream().write(ack);
                            // the stray bytes reach the next client ahead of its reply
                            assertEquals(4, reply.get().length);
                            // Two bytes are written after the reply and left pending, so the
                            // second round starts with them on the line.
                            serial.getOutputStream().write(new byte[] {9, 9});
                            Thread.sleep(300);
                        }
                    } finally {
                        // Shutdown and join end the thread before the try-with-resources closes
                        // the serial ServerSocket.
                        bridge2.shutdown();
                        thread2.join(5000);
                    }
                }
            } finally {
                bridge.shutdown();
                thread.join(5000);
            }
        }
    }

    @Test
    void aSerialPortThatDoesNotExistGivesNoBridge() throws Exception {
        int port = freePort();
        // The constructor must throw; the ServerSocket bound next would fail if the bridge still
        // held the TCP port.
        assertThrows(Exception.class, () -> new StandAloneComServer("/dev/no-such-tty:" + port + ":9600"));
        // the TCP port was let go
        new ServerSocket(port).close();
    }
}
