/*
 * Exercises G2ComServer and Device over a socat pseudo-terminal linked to one StandIn that plays
 * id 1 and is shared by both tests. talk2ComServer returns 0 for a reply, 1 when nothing arrives
 * and 8 for a refused write. Without an answering dongle, getDongleMemory returns -2 and
 * setDongleMemory false.
 */
package dac.servers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.maguire.mlan.Mlan;

import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class G2ComServerTest {
    private static StandIn standIn;

    @BeforeAll
    static void start() throws Exception {
        standIn = new StandIn(1);
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.close();
    }

    @Test
    void talk2ComServerExchangesFramesOnTheSerialLine() throws Exception {
        {
            G2ComServer com = new G2ComServer(standIn.tty(standIn.port), 9600);
            try {
                // 59 bytes is the length of a full totals reply.
                byte[] buffer = new byte[59];
                assertEquals(0, com.talk2ComServer(Mlan.TOTALS, Mlan.frame(1, Mlan.TOTALS), buffer, 1));
                assertEquals(Mlan.TOTALS, buffer[1]);

                // nothing new: the short answer expanded to 59 bytes
                Arrays.fill(buffer, (byte) 9);
                assertEquals(0, com.talk2ComServer(Mlan.TOTALS, Mlan.frame(1, Mlan.TOTALS), buffer, 1));
                // The short reply is spread over the buffer: 32 at index 1, zeros at 2 to 57, and
                // 1 + 32 in the last byte, which overwrites the 9s that filled it.
                assertEquals(32, buffer[1]);
                assertEquals(1 + 32, buffer[58]);
                assertArrayEquals(new byte[56], Arrays.copyOfRange(buffer, 2, 58));

                // an address nobody plays: nothing received
                assertEquals(1, com.talk2ComServer(Mlan.PING, Mlan.frame(9, Mlan.PING), new byte[3], 1));

                // a write the blender does not accept
                standIn.control("set 1 refuse 1");
                // The refusal is reset in finally, so the other test, which shares this StandIn,
                // sees writes accepted even if an assertion fails.
                assertEquals(8, com.talk2ComServer(Mlan.SOFT_STOP, Mlan.frame(1, Mlan.SOFT_STOP), new byte[4], 1));
            } finally {
                standIn.control("set 1 refuse 0");
                com.shutdown();
            }
        }
    }

    @Test
    void theDongleWithoutDeviceAccessReadsMinusTwo() throws Exception {
        // An empty path and a missing device both give -2 without any line to talk on.
        assertEquals(-2, new Device("").getDongleMemory(255, (byte) 83, (byte) 0));
        assertEquals(-2, new Device("/dev/no-such-tty").getDongleMemory(255, (byte) 83, (byte) 0));
        // a line where no dongle answers: the stand-in never answers address 255
        {
            Device device = new Device(standIn.tty(standIn.port));
            assertEquals(-2, device.getDongleMemory(255, (byte) 83, (byte) 0));
            assertFalse(device.setDongleMemory(255, (byte) 77, (byte) 9, (byte) 1));
        }
    }
}
