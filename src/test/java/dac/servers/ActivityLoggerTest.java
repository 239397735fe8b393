/*
 * Drives ActivityLogger on the server MlanDac.start builds, with an H2 database in a shared
 * temporary directory. Every test starts with retention (setup 21) at 30 and an empty activity
 * table 14. Each test then reads the rows back oldest first as "party attribute activity value
 * user". The tests cover the rows each public call writes, user names from logged-in clients,
 * privilege checks, pruning by retention and the daily retrieval time, and rows made from posted
 * ShadowBlender changes.
 */
package dac.servers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.maguire.gg.common.MaterialType;
import dac.data.ActivityData;
import dac.data.ActionKey;
import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.ActivityKey;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.SecurityData;
import dac.data.SecurityKey;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.ShadowBlender;
import dac.data.WSBRecipeData;
import dac.data.WSBRecipeKey;
import dac.remote.RemoteClientId;
import dac.remote.SessionId;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ActivityLogger on the server's parts as MlanDac.start builds them (no dongle, no blender). */
class ActivityLoggerTest {
    private static final long DAY = 24 * 3600 * 1000L;
    @TempDir
    static Path dir;
    static DataServer ds;
    static ActivityLogger logger;
    static RemoteClientId server;
    static final RemoteClientId client = new RemoteClientId(7);

    @BeforeAll
    static void start() {
        // One server for all tests, so state left by one test reaches the next unless clear()
        // resets it.
        MlanDac.start(dir.toString(), "", "jdbc:h2:" + dir.resolve("sql"), false);
        ds = MlanDac.getDataServer();
        logger = MlanDac.getActivityLogger();
        server = MlanDac.getSecurityServer().getServerClient();
    }

    @BeforeEach
    void clear() {
        // Retention 30 gives each test a logger that writes rows.
        setup(21, 30);
        ActivityKey key = new ActivityKey();
        ActivityData data = new ActivityData();
        // FIRST then DELETE until FIRST fails, which leaves table 14 empty.
        while (ds.processRequest(server, 14, DatabaseMethod.FIRST, key, data, false) == 0) {
            ds.processRequest(server, 14, DatabaseMethod.DELETE, key, data, false);
        }
    }

    static void setup(int id, long value) {
        SetupData data = new SetupData();
        data.setL(value);
        // Setup values live in table 7, keyed by setup number.
        assertEquals(0, ds.processRequest(server, 7, DatabaseMethod.WRITE, new SetupKey(id), data, false));
    }

    /** Rows as "party attribute activity value user", oldest first. */
    static List<String> rows() {
        List<String> rows = new ArrayList<>();
        // A session keeps the FIRST/NEXT position; the loop stops at the first non-zero status.
        SessionId session = ds.openSession(server, 14);
        ActivityKey key = new ActivityKey();
        ActivityData data = new ActivityData();
        int status = ds.processRequest(session, 14, DatabaseMethod.FIRST, key, data, false);
        while (status == 0) {
            rows.add(data.getParty() + " " + data.getAttribute() + " " + data.getActivity() + " "
                    + data.getNewValue() + " " + data.getUser());
            status = ds.processRequest(session, 14, DatabaseMethod.NEXT, key, data, false);
        }
        ds.closeSession(session);
        return rows;
    }

    /**
     * Writes a bare row at the given time with only party and user "2" set, for the pruning tests.
     */
    static void oldRow(long time, short party) {
        ActivityKey key = new ActivityKey();
        key.setTime(time);
        ActivityData data = new ActivityData();
        data.setParty(party);
        data.setUser("2");
        assertEquals(0, ds.processRequest(server, 14, DatabaseMethod.WRITE, key, data, false));
    }

    @Test
    void publicCallsWriteTheirRowsOnlyWhileRetentionIsSet() {
        setup(21, 0);
        // With retention 0 the call writes no row.
        logger.logOperatorChange(client, (short) 1, "12");
        assertEquals(List.of(), rows());

        setup(21, 30);
        WSBRecipeData recipe = new WSBRecipeData();
        recipe.setNum(42);
        ds.processRequest(server, 8, DatabaseMethod.WRITE, new WSBRecipeKey("Blue"), recipe, false);
        MaterialType[] types = new MaterialType[12];
        java.util.Arrays.fill(types, MaterialType.OFF);
        types[0] = MaterialType.REGRIND;
        types[2] = MaterialType.NATURAL;
        short[] settings = new short[12];
        settings[1] = 250;
        String[] names = new String[12];
        int[] limits = new int[12];
        names[3] = "MIX";
        limits[3] = 9;
        logger.logRecipeDownload(client, (short) 1, types, settings, names, limits,
                (short) 0b101, (short) 0b10, (short) 0b1000);
        logger.logDownloadFailed(client, (short) 1, 42);
        // " 12 " is stored as 12; non-numeric "A12" goes to the user column with value 0, and null
        // stores 0.
        logger.logOperatorChange(client, (short) 1, " 12 ");
        logger.logOperatorChange(client, (short) 1, "A12");
        logger.logOperatorChange(client, (short) 1, null);
        logger.logWorkOrderChange(client, (short) 2, "77");
        // Work orders follow the same split: "77" as value 77, "WO-7" in the user column, "" as 0.
        logger.logWorkOrderChange(client, (short) 2, "WO-7");
        logger.logWorkOrderChange(client, (short) 2, "");
        // A named recipe writes its name row (4001) before its number row (4000).
        logger.logRecipeChange(client, (short) 3, "Red", 5);
        // Recipe 42 is found as "Blue" in table 8 and gains a name row; 43 is not found and gets
        // only its number row.
        logger.log(client, 4000, (short) 3, 42);
        logger.log(client, 4000, (short) 3, 43);
        // Code 7000 is written as attribute 9.
        logger.log(client, 7000, (short) 3, 1234);
        logger.logParameterChange(client, (short) 4, "MIX", 8);
        // An unknown parameter name is written as attribute 0.
        logger.logParameterChange(client, (short) 4, "NOPE", 8);
        assertEquals(List.of(
                "1 28 3 10008 2", "1 17 3 250 2", "1 30 3 10009 2", "1 102 3 9 2",
                "1 4000 21 42 2",
                "1 5000 3 12 2", "1 5001 3 0 A12", "1 5000 3 0 2",
                "2 6000 3 77 2", "2 6001 3 0 WO-7", "2 6000 3 0 2",
                "3 4001 3 5 Red", "3 4000 3 5 2",
                "3 4001 3 42 Blue", "3 4000 3 42 2", "3 4000 3 43 2",
                "3 9 3 1234 2",
                "4 102 3 8 2", "4 0 3 8 2"), rows());
    }

    @Test
    void securityGivesUserNamesAndPrivilegeZeroGuardsSetup() {
        SecurityData alice = new SecurityData();
        alice.setPrivilege(1);
        SecurityData bob = new SecurityData();
        bob.setPrivilege(2);
        ds.processRequest(server, 10, DatabaseMethod.WRITE, new SecurityKey("alice"), alice, false);
        ds.processRequest(server, 10, DatabaseMethod.WRITE, new SecurityKey("bob"), bob, false);
        try {
            SecurityServer security = MlanDac.getSecurityServer();
            RemoteClientId bobClient = new RemoteClientId(8);
            RemoteClientId nobody = new RemoteClientId(9);
            assertTrue(security.logIn(client, "alice"));
            assertTrue(security.logIn(bobClient, "bob"));
            assertEquals(false, security.logIn(nobody, "carol"));
            // For a logged-in client the user column becomes "2 alice".
            logger.logOperatorChange(client, (short) 1, "12");
            // An empty recipe name writes only the number row.
            logger.logRecipeChange(client, (short) 1, "", 6);
            // A client whose login failed shows as "2 null".
            logger.logParameterChange(nobody, (short) 1, "MIX", 3);
            assertEquals(List.of("1 5000 3 12 2 alice", "1 4000 3 6 2 alice", "1 102 3 3 2 null"), rows());

            SetupData data = new SetupData();
            assertEquals(0, logger.processRequest(client, 7, DatabaseMethod.GET, new SetupKey(21), data, false));
            assertEquals(30, data.getInt());
            // Setup reads through the logger pass for alice's privilege 1 and return -7 for
            // privilege 2 or no login.
            assertEquals(-7, logger.processRequest(bobClient, 7, DatabaseMethod.GET, new SetupKey(21), data, false));
            assertEquals(-7, logger.processRequest(nobody, 7, DatabaseMethod.GET, new SetupKey(21), data, false));
            // Table 8 through the logger returns -7 even for alice.
            assertEquals(-7, logger.processRequest(client, 8, DatabaseMethod.GET, new WSBRecipeKey("Blue"),
                    new WSBRecipeData(), false));
        } finally {
            ds.processRequest(server, 10, DatabaseMethod.DELETE, new SecurityKey("alice"), alice, false);
            ds.processRequest(server, 10, DatabaseMethod.DELETE, new SecurityKey("bob"), bob, false);
        }
        logger.logOperatorChange(client, (short) 1, "13");
        // Once alice's record is deleted, the user column is plain "2" again; index 3 follows the
        // three rows above.
        assertEquals("1 5000 3 13 2", rows().get(3));
    }

    @Test
    void retentionWrittenThroughProcessRequestPrunes() {
        long now = System.currentTimeMillis();
        oldRow(now - 40 * DAY, (short) 1);
        oldRow(now - 10 * DAY, (short) 2);
        oldRow(now - 3 * DAY, (short) 3);
        SetupData data = new SetupData();
        data.setInt(7);
        // Writing retention 7 through the logger with notify true prunes right away, so only the
        // 3-day row stays.
        assertEquals(0, logger.processRequest(client, 7, DatabaseMethod.WRITE, new SetupKey(21), data, true));
        assertEquals(List.of("3 0 0 0 2"), rows());
    }

    @Test
    void dailyRetrievalTimePrunes() {
        long now = System.currentTimeMillis();
        setup(5, 90);
        oldRow(now - 40 * DAY, (short) 1);
        // One hour short of 29 days old, so inside the 30-day retention.
        oldRow(now - 29 * DAY + 3600000, (short) 2);
        MlanDac.retrievalTime = now + 3600000;
        // A retrieval time still an hour away prunes nothing.
        MlanDac.checkRetrievalTime(now);
        assertEquals(2, rows().size());
        MlanDac.retrievalTime = now - 1;
        MlanDac.checkRetrievalTime(System.currentTimeMillis());
        // Once the retrieval time has passed, the 40-day row goes, matching setup 21's 30 days.
        assertEquals(List.of("2 0 0 0 2"), rows());
        // The check moves retrievalTime on to the next one.
        assertEquals(MlanDac.nextRetrievalTime(System.currentTimeMillis()), MlanDac.retrievalTime);
    }

    /** Shadow changes made by G2Blender's poll calls, posted as it posts them (code 123). */
    @Test
    void polledShadowChangesBecomeRows() {
        BlenderData blender = new BlenderData();
        blender.setTagValue("Ann", 2);
        ds.processRequest(server, 0, DatabaseMethod.WRITE, new BlenderKey((short) 3), blender, false);
        WSBRecipeData recipe = new WSBRecipeData();
        recipe.setNum(42);
        ds.processRequest(server, 8, DatabaseMethod.WRITE, new WSBRecipeKey("Blue"), recipe, false);
        ShadowBlender sb = new ShadowBlender((short) 3);
        sb.addPName("TCV");
        sb.setSoftwareType(12);
        post(sb);
        // Each status post adds one alarm row; those rows carry user "3" rather than the tag text.
        for (int alarm : new int[] {0x85, 0x05, 0}) {
            sb.setStatus(new int[] {1, alarm, 0}, "");
            post(sb);
        }
        sb.setSteadyRate(100);
        sb.setThruput(200);
        if (sb.setPValue("TCV", 40)) sb.updatePValue("TCV");
        sb.setWeightUnits((short) 1);
        post(sb);
        sb.setSteadyRate(50);
        sb.setThruput(150);
        // A second change of rate and thruput is logged with activity 1; the first values were
        // logged with activity 2.
        post(sb);
        // a recipe download the blender takes, then echoes with its hoppers, operator and order
        MaterialType[] types = sb.getHopperTypes();
        types[0] = MaterialType.REGRIND;
        short[] settings = sb.getHopperSettings();
        settings[1] = 250;
        sb.sendRecipeNumber(42);
        sb.setPendingRecipeEcho(settings, types);
        // Clearing flag 15 lets the next settings reply be taken as the blender's echo of the
        // download.
        sb.clearFlag(15);
        // The echo logs the download rows with activity 20, then the operator and work order with
        // activity 3.
        pollSettings(sb, types, settings, 42, 5, 77);
        // a hopper type and a setting changed on the blender
        types[2] = MaterialType.COLOR;
        settings[3] = 100;
        // Only the differences are logged: hopper 2's type as attribute 30 and hopper 3's setting
        // as attribute 19.
        pollSettings(sb, types, settings, 42, 5, 77);
        assertEquals(List.of("3 5 3 12 1Ann",
                "3 15 19 10012 3", "3 49 18 10007 3", "3 15 19 10013 3",
                "3 7 2 100 1Ann", "3 9 2 200 1Ann", "3 11 2 40 1Ann", "3 12 3 10001 1Ann",
                "3 7 1 50 1Ann", "3 9 1 150 1Ann",
                "3 28 20 10008 1Ann", "3 17 20 250 1Ann", "3 4001 20 42 Blue", "3 4000 20 42 1Ann",
                "3 5000 3 5 1Ann", "3 6000 3 77 1Ann",
                "3 30 3 10010 1Ann", "3 19 3 100 1Ann"), rows());
    }

    /** G2Blender's setTypesAndSettings on a settings reply, then its post. */
    static void pollSettings(ShadowBlender sb, MaterialType[] types, short[] settings, int recipe,
            int operator, int workOrder) {
        sb.setHopperTypes(types);
        sb.setHopperSettings(settings);
        // While a download is pending, only an echo of the sent number clears ignore-diff;
        // otherwise the polled number is taken as a request.
        if (!sb.getIgnoreDiffFlag()) {
            sb.requestRecipeNumber(recipe);
        } else if (sb.compareRequestRecipeNumber(recipe)) {
            sb.clearIgnoreDiffFlag();
        }
        sb.setOperatorNum(operator);
        sb.setWorkOrdNum(workOrder);
        post(sb);
    }

    static void post(ShadowBlender sb) {
        ActionKey key = new ActionKey();
        key.id = sb.getId();
        // Posted as action 123 with the blender id in the key, as the blender posts it.
        ds.postDatabaseAction(new DatabaseAction(123, DatabaseMethod.ACTION, key, sb));
        // Clearing after each post makes the next post carry only newer changes, compared with
        // this one.
        sb.clearUpdatedFields();
    }
}
