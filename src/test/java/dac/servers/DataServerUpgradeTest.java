/*
 * Writes table files in older layouts into a temporary directory and checks that DataServer.open
 * upgrades them. The records read back in the current form, the earlier files are kept under names
 * ending in OLD or KDconv counts, and nothing is printed to G2Server.err. writeBTree and writePds
 * write the two older layouts, small factories build the keys and data, and the tests read the
 * tables back through processRequest and sessions. The second test checks that a backup larger
 * than the live table is restored on the following start.
 */
package dac.servers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dac.data.AIMSHistoryData;
import dac.data.AIMSHistoryKey;
import dac.data.BTree;
import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.Data;
import dac.data.DatabaseMethod;
import dac.data.Key;
import dac.data.Pds;
import dac.data.SchedReportData;
import dac.data.SchedReportKey;
import dac.data.SecurityData;
import dac.data.SecurityKey;
import dac.remote.RemoteClientId;
import dac.remote.SessionId;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Files written at older versions, opened by the data server's start. */
class DataServerUpgradeTest {
    private static final RemoteClientId CLIENT = new RemoteClientId(1);

    @TempDir
    Path dir;

    /** Writes a "G2 1.0.5" pair in the layout BTree's javadoc gives. */
    private void writeBTree(String name, int version, Key[] keys, Data[] data) throws IOException {
        // The .key file starts with a 512-byte header holding BTree.SIGNATURE, the version at
        // offsets 20 and 24 and the record count at 28; records follow as length-prefixed bytes,
        // with keys and data in the same order across the two files.
        try (DataOutputStream k = new DataOutputStream(Files.newOutputStream(dir.resolve(name + ".key")));
                DataOutputStream d = new DataOutputStream(Files.newOutputStream(dir.resolve(name + ".data")))) {
            k.write(ByteBuffer.allocate(512).put(BTree.SIGNATURE.getBytes()).putInt(20, version)
                    .putInt(24, version).putInt(28, keys.length).array());
            for (int i = 0; i < keys.length; i++) {
                // Setting the version before toBytes makes each record serialize in that version's
                // layout.
                keys[i].setVersion(version);
                data[i].setVersion(version);
                byte[] kb = keys[i].toBytes();
                byte[] db = data[i].toBytes();
                k.writeInt(kb.length);
                k.write(kb);
                d.writeInt(db.length);
                d.write(db);
            }
        }
    }

    /** Writes a PDS pair with the records at the given version. */
    private void writePds(String name, int version, Key[] keys, Data[] data) throws IOException {
        // Both version arguments are the old one, so the pair is marked as that version; close
        // finishes the files before the server opens them.
        Pds pds = new Pds(dir.toString(), name, keys[0].getClass(), data[0].getClass(), version, version);
        for (int i = 0; i < keys.length; i++) {
            keys[i].setVersion(version);
            data[i].setVersion(version);
            pds.insert(keys[i], data[i]);
        }
        pds.close();
    }

    /**
     * A table counts as kept only when both its .key and .data files exist.
     */
    private boolean kept(String name) {
        return Files.exists(dir.resolve(name + ".key")) && Files.exists(dir.resolve(name + ".data"));
    }

    private static SecurityData privilege(long p) {
        SecurityData data = new SecurityData();
        data.setPrivilege(p);
        return data;
    }

    private static AIMSHistoryKey history(int number) {
        AIMSHistoryKey key = new AIMSHistoryKey();
        key.setNumber(number);
        return key;
    }

    private static AIMSHistoryData received(long date) {
        AIMSHistoryData data = new AIMSHistoryData();
        data.setReceivedDate(date);
        return data;
    }

    @Test
    void oldFilesAreUpgradedStepByStepAtStart() throws IOException {
        writeBTree("Security", 2, new Key[] {new SecurityKey("admin"), new SecurityKey("bob")},
                new Data[] {privilege(5), privilege(6)});
        // Numbers 1 and 2 get received dates 5000 and 1000; after the upgrade the session reads
        // number 2 first with date 1000 in its key, so the upgraded table orders by that date.
        writePds("AIMSHistory", 2, new Key[] {history(1), history(2)}, new Data[] {received(5000), received(1000)});
        BlenderData blender = new BlenderData();
        blender.setTagValue("LOT7", 1);
        blender.setMatCode("RESIN", 0);
        // Only entry (1, 0) has both its tag set and a material code on hopper 0, and the upgrade
        // changes only its change total, to 30, which is its log total 50 less its change total
        // 20.
        blender.setLogTagTotal(50, 1, 0);
        blender.setChangeTagTotal(20, 1, 0);
        blender.setLogTagTotal(40, 1, 1);
        blender.setChangeTagTotal(10, 1, 1);
        blender.setLogTagTotal(70, 2, 0);
        blender.setChangeTagTotal(30, 2, 0);
        writePds("Blender", 4, new Key[] {new BlenderKey((short) 1)}, new Data[] {blender});

        DataServer s = new DataServer(dir.toString(), false);
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // G2Server.err is swapped for a buffer during open and restored in finally, so the
        // empty-string check shows the upgrades reported nothing.
        PrintStream saved = G2Server.err;
        G2Server.err = new PrintStream(err, true);
        try {
            s.open();
        } finally {
            G2Server.err = saved;
        }
        assertEquals("", err.toString());

        SecurityData user = new SecurityData();
        // Table 10 holds security records: the first user's privilege comes back changed by the
        // upgrade, while the second keeps 6.
        assertEquals(0, s.processRequest(CLIENT, 10, DatabaseMethod.GET, new SecurityKey("admin"), user, false));
        assertEquals(144115188075855871L, user.getPrivilege());
        assertEquals(0, s.processRequest(CLIENT, 10, DatabaseMethod.GET, new SecurityKey("bob"), user, false));
        assertEquals(6, user.getPrivilege());
        // Both an OLD1 pair and a KDconv1 pair remain from the Security upgrade.
        assertTrue(kept("SecurityOLD1") && kept("SecurityKDconv1"));

        SessionId session = s.openSession(CLIENT, 13);
        AIMSHistoryKey key = new AIMSHistoryKey();
        AIMSHistoryData data = new AIMSHistoryData();
        assertEquals(0, s.processRequest(session, 13, DatabaseMethod.FIRST, key, data, false));
        assertEquals(2, key.getNumber());
        assertEquals(1000, key.getDate());
        assertEquals(0, s.processRequest(session, 13, DatabaseMethod.NEXT, key, data, false));
        assertEquals(5000, key.getDate());
        s.closeSession(session);
        assertTrue(kept("AIMSHistoryKDconv1"));

        BlenderData upgraded = new BlenderData();
        assertEquals(0, s.processRequest(CLIENT, 0, DatabaseMethod.GET, new BlenderKey((short) 1), upgraded, false));
        assertEquals(30, upgraded.getChangeTagTotal(1, 0));
        assertEquals(10, upgraded.getChangeTagTotal(1, 1), "a hopper without material code is left");
        assertEquals(30, upgraded.getChangeTagTotal(2, 0), "a blank tag is left");
        assertEquals("LOT7", upgraded.getTagValue(1));
        assertTrue(kept("BlenderKDconv1"));

        // in demo mode the demo files are the ones upgraded
        writePds("demoAIMSHistory", 2, new Key[] {history(3)}, new Data[] {received(7000)});
        // A demo server on the same directory upgrades the demo-prefixed history pair, which
        // leaves its own KDconv1 backup.
        DataServer demo = new DataServer(dir.toString(), true);
        demo.open();
        assertEquals(0, demo.processRequest(CLIENT, 13, DatabaseMethod.FIRST, key, data, false));
        assertEquals(7000, key.getDate());
        assertTrue(kept("demoAIMSHistoryKDconv1"));
    }

    private static Key[] reports(String... ids) {
        Key[] keys = new Key[ids.length];
        for (int i = 0; i < ids.length; i++) {
            keys[i] = new SchedReportKey(ids[i]);
        }
        return keys;
    }

    private static Data[] descs(int n) {
        Data[] data = new Data[n];
        for (int i = 0; i < n; i++) {
            data[i] = new SchedReportData();
        }
        return data;
    }

    @Test
    void scheduledReportsComeBackFromTheLargerVersion2BackupAfterTheUpgrade() throws IOException {
        // The live table holds one report and its KDconv1 backup holds three, both at version 2.
        writePds("ScheduledReports", 2, reports("A"), descs(1));
        writePds("ScheduledReportsKDconv1", 2, reports("A", "B", "C"), descs(3));
        byte[] backup = Files.readAllBytes(dir.resolve("ScheduledReportsKDconv1.key"));

        // The first start upgrades the live pair, moving the old one to the next free KDconv count;
        // the next start restores the backup.
        new DataServer(dir.toString(), false).open();
        // After the first start, the backup's key file is unchanged byte for byte and the upgraded
        // live pair's old files sit at KDconv2.
        assertArrayEquals(backup, Files.readAllBytes(dir.resolve("ScheduledReportsKDconv1.key")));
        assertTrue(kept("ScheduledReportsKDconv2"));
        // On the second start the session reads A, B and C from the larger backup, and a
        // ScheduledReports.partial pair is left beside the table.
        DataServer s = new DataServer(dir.toString(), false);
        s.open();

        SessionId session = s.openSession(CLIENT, 21);
        SchedReportKey key = new SchedReportKey();
        List<String> ids = new ArrayList<>();
        for (int r = s.processRequest(session, 21, DatabaseMethod.FIRST, key, new SchedReportData(), false); r == 0;
                r = s.processRequest(session, 21, DatabaseMethod.NEXT, key, new SchedReportData(), false)) {
            ids.add(key.getReportId().trim());
        }
        assertEquals(List.of("A", "B", "C"), ids);
        assertTrue(kept("ScheduledReports.partial"));
    }
}
