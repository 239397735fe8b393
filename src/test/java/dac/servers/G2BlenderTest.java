/*
 * Runs one G2Blender for id 1 on its own thread against a StandIn process, with the server's parts
 * built by MlanDac.start over a temporary folder and H2 database, and checks what reaches the
 * DataServer. A listener copies each database action into changes (the shadow field numbers each
 * post updated) or results (field and result of each download answer). The tests wait on those
 * lists or on the stored BlenderData. All tests share this one blender and StandIn and run in
 * @Order, each relying on the state the one before left: on line, downloads, totals, direct calls,
 * then off line.
 */
package dac.servers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.maguire.gg.common.DeviceState;
import com.maguire.gg.common.DeviceType;
import com.maguire.gg.common.MaterialType;
import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.CycleByCycle;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.GenericData;
import dac.data.MaterialUsageData;
import dac.data.MaterialUsageKey;
import dac.data.ResponseData;
import dac.data.ResponseKey;
import dac.data.ShadowBlender;
import dac.remote.RemoteClientId;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Blender 1 polled through the server's parts, built as MlanDac.start builds them, behind a
 * licence set as a good dongle read leaves it, against the blender stand-in.
 */
@TestMethodOrder(OrderAnnotation.class)
class G2BlenderTest {
    static final short ID = 1;
    static Path dir;
    static StandIn standIn;
    static DataServer ds;
    static RemoteClientId client;
    static G2Blender blender;
    static Thread thread;
    /**
     * out collects what G2Server.out prints so the tests can search it for the ON LINE and OFF
     * LINE messages; serverOut keeps the original stream for stop to restore.
     */
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    static final PrintStream serverOut = G2Server.out;
    /**
     * Both lists are guarded by the lock on changes, since the listener fills them on the server's
     * threads while the tests read them.
     */
    static final List<int[]> changes = new ArrayList<>();
    static final List<int[]> results = new ArrayList<>();

    @BeforeAll
    @SuppressWarnings("unchecked")
    static void start() throws Exception {
        dir = Files.createTempDirectory("g2blender");
        G2Server.out = new PrintStream(out, true);
        // Set before MlanDac.start so the parts it builds see these values.
        MlanServer.mlanDelay = new long[] {5, 5, 5};
        // createDirectories returns the data path, so the folder exists before start is handed it.
        MlanDac.start(Files.createDirectories(dir.resolve("data")).toString(), "", "jdbc:h2:" + dir.resolve("sql"), false);
        ds = MlanDac.getDataServer();
        client = MlanDac.getSecurityServer().getServerClient();
        // Registered before the blender thread starts, so no post or download answer is missed.
        ds.addDatabaseActionListener(e -> record(e.getDatabaseAction()));
        standIn = new StandIn(ID);
        BlenderData data = new BlenderData();
        data.setIAddress("localhost");
        data.setPort(standIn.port);
        data.setTagValue("R1", 1);
        BlenderKey key = new BlenderKey(ID);
        // The record is written before G2Blender is built, so the blender finds the StandIn's
        // address and port; the tag value R1 reappears later in the material usage record.
        assertEquals(0, ds.processRequest(client, 0, DatabaseMethod.WRITE, key, data, false));

        // The dongle is given serial 4660 and room for one blender, matching the single id used
        // here.
        DongleFull dongle = new DongleFull();
        dongle.serial = 4660;
        dongle.maxBlenders = 1;
        blender = new G2Blender(ds, MlanDac.getDeviceManager(), key, data, client, dongle);
        // Puts this instance into MlanDac's private blenders map by reflection so lookups through
        // MlanDac reach it; the cast to Map<Short, G2Blender> is why unchecked warnings are
        // suppressed.
        Field running = MlanDac.class.getDeclaredField("blenders");
        running.setAccessible(true);
        ((Map<Short, G2Blender>) running.get(null)).put(ID, blender);
        thread = new Thread(blender, "Blender 1");
        thread.start();
    }

    @AfterAll
    static void stop() throws Exception {
        // Interrupts the blender thread and waits up to ten seconds for it before closing the
        // StandIn and restoring G2Server.out.
        thread.interrupt();
        thread.join(10000);
        standIn.close();
        G2Server.out = serverOut;
        // Walking in reverse order deletes files before the folders holding them, so each folder
        // is empty when its turn comes.
        try (var paths = Files.walk(dir)) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    /**
     * Code 123 carries a ShadowBlender whose updated field numbers become one int[] per post; code
     * 380 gives a pair of ResponseKey field and ResponseData result. Every other code is ignored.
     */
    static void record(DatabaseAction action) {
        synchronized (changes) {
            if (action.getDatabaseCode() == 123) {
                ShadowBlender sb = (ShadowBlender) action.getData();
                int[] fields = new int[sb.getUpdatedFieldCount()];
                for (int i = 0; i < fields.length; i++) {
                    fields[i] = sb.getUpdatedField(i);
                }
                changes.add(fields);
            } else if (action.getDatabaseCode() == 380) {
                results.add(new int[] {((ResponseKey) action.getKey()).getField(),
                    ((ResponseData) action.getData()).getResult()});
            }
        }
    }

    /**
     * Polls every 50 ms up to 400 times, about 20 seconds, then asserts once more so a condition
     * met on the last check still passes and a failure names what was awaited.
     */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean(), what);
    }

    /**
     * Posts are never removed, so once a field has been posted this stays true for every later
     * test.
     */
    static boolean posted(int field) {
        synchronized (changes) {
            return changes.stream().anyMatch(f -> Arrays.stream(f).anyMatch(x -> x == field));
        }
    }

    /**
     * Reads the blender record afresh from the DataServer on every call, asserting that GET
     * returns 0.
     */
    static BlenderData stored() {
        BlenderData data = new BlenderData();
        assertEquals(0, ds.processRequest(client, 0, DatabaseMethod.GET, new BlenderKey(ID), data, false));
        return data;
    }

    /**
     * Cuts one value from the StandIn's show line: for " recipe=14 operator=8 ", at is the index
     * after "recipe=" and the value ends at the next space, giving "14"; a value starting with '['
     * ends at "] " and keeps the ']'. The value must be followed by a space.
     */
    static String show(String field) throws Exception {
        String state = standIn.control("show " + ID);
        int at = state.indexOf(" " + field + "=") + field.length() + 2;
        return state.substring(at, state.indexOf(state.charAt(at) == '[' ? "] " : " ", at) + (state.charAt(at) == '[' ? 1 : 0));
    }

    @Test
    @Order(1)
    void pollsTheBlenderAndPostsItsChanges() throws Exception {
        // The blender must reach ON_LINE and print the matching message before anything else is
        // checked.
        await("on line", () -> stored().getState() == DeviceState.ON_LINE);
        assertTrue(out.toString().contains("The following machine is ON LINE : 1"));
        assertEquals(MaterialType.NATURAL, stored().getMatType(0));
        assertEquals(100, stored().getMatSetting(1));
        // A post naming field 5 is taken as the sign that the first full post has happened.
        await("first post", () -> posted(5));

        // Each control line changes one value on the StandIn; the next loop then waits for five
        // field numbers, one per change.
        for (String change : new String[] {"steadyRate 1500", "recipe 7", "alarm 129", "units 0", "types 1 1"}) {
            assertEquals("ok", standIn.control("set 1 " + change));
        }
        // (1 << 1 << 16) | 2 evaluates left to right: 1 << 1 is 2, shifted 16 gives 131072, and |
        // 2 gives 131074.
        for (int field : new int[] {7, 15, 6, 12, (1 << 1 << 16) | 2}) {
            await("field " + field, () -> posted(field));
        }
        await("hopper 2 type stored", () -> stored().getMatType(1) == MaterialType.REGRIND);
        // The recipe number set on the StandIn is read back through the blender itself.
        assertEquals(7, blender.getRecipeNum());
    }

    @Test
    @Order(2)
    void downloadsGoThroughTheQueue() throws Exception {
        // Twelve entries per array, with only the first two hoppers given values and the rest OFF,
        // 0 or empty.
        MaterialType[] types = new MaterialType[12];
        Arrays.fill(types, MaterialType.OFF);
        types[0] = MaterialType.NATURAL;
        types[1] = MaterialType.COLOR;
        short[] settings = new short[12];
        settings[0] = 800;
        settings[1] = 40;
        String[] xtNames = {"1XT", "2XT", "", "", "", "", "", "", "", "", "", ""};
        int[] xt = new int[12];
        xt[0] = 2;
        xt[1] = 3;
        // Each call gets cloned arrays so one download cannot alter what the next sees; the eleven
        // downloads here each post one result, which the await below counts.
        blender.sendRecipe(types.clone(), settings.clone(), 11, "test");
        blender.sendRecipe(types.clone(), settings.clone(), 12, 5, 6, "test", client);
        blender.sendRecipeEx(types.clone(), settings.clone(), xtNames, xt.clone(), 13, "test", client);
        blender.sendRecipeWithTags(types.clone(), settings.clone(), xtNames, xt.clone(), 14, 8, 9, "test", client);
        blender.sendThruput(2000, "test");
        blender.sendThruputExtended(2500, "test");
        blender.setDownStreamRate(120, "test");
        blender.setDownStreamVoltage(33, "test");
        assertTrue(blender.sendParameter("XCV", 4, "test"));
        blender.setYield(60L, "test");
        assertTrue(blender.sendOffset(3, "test"));
        await("11 results", () -> results.size() == 11);
        for (int[] result : results) {
            assertEquals(0, result[1], "result of field " + result[0]);
        }
        // Each value is the last download of its kind: recipe 14 and operator 8 from
        // sendRecipeWithTags, thruput 2500 from sendThruputExtended, ptr 120 from
        // setDownStreamRate.
        assertEquals("14", show("recipe"));
        assertEquals("8", show("operator"));
        assertEquals("[2, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0]", show("types"));
        assertEquals("2500", show("thruput"));
        assertEquals("120", show("ptr"));
        assertEquals("60", show("yield"));
        String params = standIn.control("show 1");
        // The voltage 33 shows as TCV, the parameter as XCV, the offset as XOF, and the second
        // hopper's XT value as 2XT.
        assertTrue(params.contains("TCV=33") && params.contains("XCV=4") && params.contains("XOF=3")
                && params.contains("2XT=3"), params);
        // The recipe counts as confirmed only when the blender reports 14 and the shadow's
        // ignore-diff flag has cleared.
        await("recipe confirmed", () -> blender.getRecipeNum() == 14 && !blender.getShadowBlender().getIgnoreDiffFlag());

        // A refused download posts 1 and the shadow shows the thruput the blender kept.
        await("thruput polled", () -> blender.getThruput() == 2500);
        // refuse 1 makes the StandIn reject writes: the twelfth result must be field 3 with result
        // 1, and change flag 9 must stay clear; refuse 0 afterwards lets later tests write again.
        standIn.control("set 1 refuse 1");
        blender.sendThruput(3000, "test");
        await("refusal", () -> results.size() == 12);
        assertArrayEquals(new int[] {3, 1}, results.get(11));
        assertEquals(2500, blender.getThruput());
        assertFalse(blender.getShadowBlender().getChangeFlag(9));
        standIn.control("set 1 refuse 0");
    }

    @Test
    @Order(3)
    void totalsGiveUsageCyclesAndSnapshots() throws Exception {
        // The control line makes the StandIn add to blender 1's totals; the test only needs total
        // 0 to become positive.
        standIn.control("cycle 1 3");
        await("totals polled", () -> blender.getShadowBlender().getTotal(0) > 0);
        // used is taken before clearing, because clearTotals must write a usage record holding
        // exactly that total, under id 1, tag 1 and tag value R1, and reset the stored log tag
        // total.
        long used = blender.getShadowBlender().getTotal(0);
        assertTrue(blender.clearTotals());
        await("totals cleared", () -> blender.getShadowBlender().getTotal(0) == 0);
        MaterialUsageKey key = new MaterialUsageKey();
        MaterialUsageData usage = new MaterialUsageData();
        assertEquals(0, ds.processRequest(client, 5, DatabaseMethod.FIRST, key, usage, false));
        assertEquals(ID, key.getId());
        assertEquals(1, key.getTag());
        assertEquals("R1", usage.getTagValue());
        assertEquals(used, usage.getTotal(0));
        assertEquals(0, stored().getLogTagTotal(1, 0));

        BlenderData data = stored();
        // A cycle log day of 1 is written to the record, with true as the last argument, so the
        // following cycles are logged.
        data.setCycleLogDay((short) 1);
        assertEquals(0, ds.processRequest(client, 0, DatabaseMethod.WRITE, new BlenderKey(ID), data, true));
        Thread.sleep(1000); // a poll pass takes the day when it begins
        CycleByCycle cycle = new CycleByCycle();
        // Counting continues from the cycles run earlier, so the last CycleByCycle under code 124
        // must show 4, then 5.
        for (int n = 4; n <= 5; n++) {
            standIn.control("cycle 1");
            // A per-loop copy, because the lambda can only capture an effectively final value.
            int cycles = n;
            await("cycle " + n, () -> ds.processRequest(client, 124, DatabaseMethod.LAST, cycle,
                    new GenericData(), false) == 0 && cycle.getCycles() == cycles);
        }

        // After logShadowBlender, a last record under code 381 must be readable.
        blender.logShadowBlender();
        assertEquals(0, ds.processRequest(client, 381, DatabaseMethod.LAST, new SBKey(), new SBData(), false));
    }

    @Test
    @Order(4)
    void directCalls() throws Exception {
        // Soft stop and soft start each report true and show in softStatus as 1 and 0.
        assertTrue(blender.softStop());
        assertEquals(1, blender.softStatus());
        assertTrue(blender.softStart());
        assertEquals(0, blender.softStatus());
        BlenderData now = stored();
        // Same settings twice except disableKeypad, true then false; the StandIn's keypad value
        // must follow it each time.
        for (boolean disable : new boolean[] {true, false}) {
            blender.setBlenderData(now.getDeviceType(), now.getDesc(), false, now.getCycleLogDay(),
                    "localhost", standIn.port, disable);
            assertEquals(disable ? "1" : "0", show("keypad"), "keypad follows disableKeypad");
        }
        // The loop left the keypad at 0, so setRemoteKeypad(1) must bring it back to 1.
        assertTrue(blender.setRemoteKeypad(1));
        assertEquals("1", show("keypad"));
        assertTrue(blender.sendKeyStroke('5'));
        assertTrue(blender.getDisplay().startsWith("BLENDER 1 RUNNING"));
        assertTrue(blender.getDisplayEx()[3].startsWith("KEYS 5"));
        assertEquals("6.00", blender.getVersion());
        long[] totals = new long[12];
        assertTrue(blender.getTotals(totals));
        assertEquals(blender.getShadowBlender().getTotal(0), totals[0]);
        // XT cache index 1 holds the 3 downloaded for 2XT in the downloads test.
        assertEquals(3, blender.getXtCache()[1]);

        // The blender's own processRequest with an empty key: GET fills in the live state, and
        // WRITE must carry the new description through to the stored record.
        BlenderKey key = new BlenderKey();
        BlenderData data = new BlenderData();
        assertEquals(0, blender.processRequest(client, DatabaseMethod.GET, key, data, false));
        assertEquals(DeviceState.ON_LINE, data.getState());
        data.setDesc("line 4");
        assertEquals(0, blender.processRequest(client, DatabaseMethod.WRITE, key, data, true));
        assertEquals("line 4", stored().getDesc());
    }

    @Test
    @Order(5)
    void goesOffLineAndIsDisabledAndEnabled() throws Exception {
        // With the StandIn closed, polling fails and the state must become OFF_LINE.
        standIn.close();
        await("off line", () -> stored().getState() == DeviceState.OFF_LINE);
        assertTrue(out.toString().contains("The following machine is OFF LINE : 1"));
        // true as the third argument gives DISABLED at once, with no poll needed, and prints the
        // LOCKED OFF LINE message.
        blender.setBlenderData(DeviceType.WSB, "line 4", true, (short) 0, "localhost", 1, false);
        assertEquals(DeviceState.DISABLED, stored().getState());
        assertTrue(out.toString().contains("The following machine is LOCKED OFF LINE : 1"));

        // The new StandIn listens on a new port; enabling gives OFF_LINE at once and ON_LINE after
        // the next poll.
        standIn = new StandIn(ID);
        blender.setBlenderData(DeviceType.WSB, "line 4", false, (short) 0, "localhost", standIn.port, false);
        assertEquals(DeviceState.OFF_LINE, stored().getState());
        await("back on line", () -> stored().getState() == DeviceState.ON_LINE);

        // ping probes the address it is given, then keeps it
        standIn.close();
        standIn = new StandIn(ID);
        // The port given to ping must be the one found in the stored record afterwards.
        assertTrue(blender.ping("localhost", standIn.port));
        assertEquals(standIn.port, stored().getPort());
    }
}
