/*
 * Drives Device calls over a G2Socket to a StandIn server that starts once for the class on a
 * local port, built with ids 1, 2 and 3. Each test sets values on one id and reads them back
 * through the socket. The StandIn's state is shared across tests, and the separate ids keep them
 * apart. standIn.control changes how the StandIn answers, for example to report cycles or to
 * refuse a set.
 */
package dac.servers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.maguire.gg.common.MaterialType;

import dac.util.MutableByte;

import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DeviceTest {
    private static StandIn standIn;
    private static G2Socket socket;
    /**
     * Each test instance gets its own Device, whose later totals reads depend on the totals it
     * read before.
     */
    private final Device device = new Device("");

    @BeforeAll
    static void start() throws Exception {
        standIn = new StandIn(1, 2, 3);
        socket = new G2Socket("localhost", standIn.port);
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.close();
    }

    @Test
    void eachSetIsSeenInTheNextRead() {
        short id = 1;
        MaterialType[] types = new MaterialType[12];
        Arrays.fill(types, MaterialType.OFF);
        types[0] = MaterialType.REGRIND;
        types[2] = MaterialType.ADDITIVE;
        short[] settings = new short[12];
        settings[0] = 150;
        settings[2] = 25;
        // Only hoppers 0 and 2 are on, at 150 and 25; recipe 7 and operator 3 read back, and the
        // work order reads 0 although -1 was sent.
        assertTrue(device.setSettings(id, types, settings, 7, 3, -1, socket));
        GetSettings read = device.getSettings(id, socket);
        assertTrue(read.result);
        assertArrayEquals(types, read.types);
        assertArrayEquals(settings, read.settings);
        assertEquals(7, read.recipe);
        assertEquals(3, read.operator);
        assertEquals(0, read.workOrder);

        assertTrue(device.setThruputHundreths(id, 1234.5, socket));
        // A throughput of 1234.5 hundredths reads back from getThruput as 1235.
        assertEquals(1235, device.getThruput(id, new MutableByte(), socket));
        assertTrue(device.setYield(id, 77, socket));
        assertEquals(77.0, device.getYieldExtended(id, new MutableByte(), socket));
        assertTrue(device.setDownStreamVoltage(id, 600, socket));
        // The down-stream voltage reads back as parameter TCV, and setting the unknown name ZZZ
        // returns false.
        assertEquals(600, device.getParameter(id, "TCV", socket));
        assertTrue(device.setParameter(id, "XCV", 42, socket));
        GetParams params = device.getAllParams(id, socket);
        assertEquals(42, params.values.get(params.names.indexOf("XCV")));
        assertFalse(device.setParameter(id, "ZZZ", 1, socket));

        int[] status = new int[3];
        assertTrue(device.softStop(id, socket) && device.setRemoteKeypad(id, 1, socket));
        assertTrue(device.getStatus(id, status, socket));
        // After softStop and remote keypad 1, the three status values read 1, 0, 1.
        assertArrayEquals(new int[] {1, 0, 1}, status);
        assertTrue(device.softStart(id, socket));
        assertEquals(0, device.softStatus(id, socket));
        assertTrue(device.sendKeyStroke(id, 'A', socket));
        assertEquals("KEYS A", device.getDisplayEx(id, socket)[3].trim());
    }

    @Test
    void aShortTotalsAnswerRepeatsTheLastTotalsRead() throws Exception {
        short id = 2;
        // The control line is sent before any totals read on id 2, and the first read then gives
        // total 3600, cycle count 2 and CWT 150.
        standIn.control("cycle 2 2");
        BlenderTotals first = new BlenderTotals();
        assertTrue(device.getTotals(id, socket, first));
        assertEquals(3600, first.totals[0]);
        assertEquals(2, first.cycleCount);
        assertEquals(150, device.getCWT(id, socket));

        // After clearTotals, the settings report new totals, and the next read is marked cleared
        // with zeroed totals.
        assertTrue(device.clearTotals(id, socket));
        assertTrue(device.getSettings(id, socket).hasNewTotals());
        BlenderTotals cleared = new BlenderTotals();
        assertTrue(device.getTotals(id, socket, cleared));
        assertTrue(cleared.isCleared());
        assertEquals(0, cleared.totals[0]);

        // nothing new: the last totals again, without their events
        BlenderTotals again = new BlenderTotals();
        assertTrue(device.getTotals(id, socket, again));
        assertFalse(again.isCleared());
        assertEquals(2, again.cycleCount);
        // On the repeated answer, getCWT gives -1.
        assertEquals(-1, device.getCWT(id, socket));
        // nor can a device that has read none
        assertFalse(new Device("").getTotals(id, socket, new BlenderTotals()));
    }

    @Test
    void failuresComeBackWithinTheTimeout() throws Exception {
        long start = System.currentTimeMillis();
        // Id 9 is not served and port 1 has nothing listening; both calls fail, and together they
        // take under four seconds.
        assertFalse(device.ping2((short) 9, socket));
        assertNull(device.getVersion((short) 9, new G2Socket("localhost", 1)));
        assertTrue(System.currentTimeMillis() - start < 4000);

        // With refuse set on id 3, setThruput fails and the throughput still reads 1000.
        standIn.control("set 3 refuse 1");
        assertFalse(device.setThruput((short) 3, 500, socket));
        assertEquals(1000, device.getThruput((short) 3, new MutableByte(), socket));
    }
}
