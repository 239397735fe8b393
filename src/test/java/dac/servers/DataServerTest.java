/*
 * Exercises DataServer against a fresh directory for each test. Requests go through processRequest
 * with a client id, a table number, a DatabaseMethod, a key and a data object, and the tests check
 * the int result, where 0 is success. The helpers start, blender, desc and setup wrap single
 * requests, so each test reads as a sequence of result codes. Later tests cover session cursors,
 * which keep their place while other clients change the table, and processMultiRequest, which
 * returns pages of records under a filter. Opening a second server on the same directory shows
 * what the first one wrote to disk.
 */
package dac.servers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dac.data.ActivityData;
import dac.data.ActivityKey;
import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.G2Record;
import dac.data.Key;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.filters.ActivityFilter;
import dac.data.filters.GenericFilter;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.remote.SessionId;
import dac.util.Util;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataServerTest {
    /**
     * Two client ids let a test change a table as a client other than the one that owns the
     * session.
     */
    private static final RemoteClientId CLIENT = new RemoteClientId(1);
    private static final RemoteClientId OTHER = new RemoteClientId(2);

    /**
     * JUnit gives each test a new empty directory, so every server starts with no table files.
     */
    @TempDir
    Path dir;

    /**
     * open must be called after construction and before any request; the false flag is the
     * non-demo mode that the upgrade test contrasts with true.
     */
    private DataServer start() {
        DataServer server = new DataServer(dir.toString(), false);
        server.open();
        return server;
    }

    /**
     * Sends one request on table 0 with only the description filled and returns the raw result
     * code, so callers can assert the negative failure codes as well as success.
     */
    private static int blender(DataServer s, DatabaseMethod m, int id, String desc, boolean notify) {
        BlenderData data = new BlenderData();
        data.setDesc(desc);
        return s.processRequest(CLIENT, 0, m, new BlenderKey((short) id), data, notify);
    }

    /**
     * Returns the description, or the text "result n" on failure, so a missing record compares as
     * a string, e.g. "result -4" for an id that was never written.
     */
    private static String desc(DataServer s, int id) {
        BlenderData data = new BlenderData();
        int result = s.processRequest(CLIENT, 0, DatabaseMethod.GET, new BlenderKey((short) id), data, false);
        return result == 0 ? data.getDesc() : "result " + result;
    }

    @Test
    void requestsChangeAndReadTablesAndTellListenersAtOnce() {
        DataServer s = start();
        List<DatabaseAction> heard = new ArrayList<>();
        List<Thread> threads = new ArrayList<>();
        // The listener records each action and the thread it ran on, so the assertions below can
        // show that notification happens inside processRequest on the caller's thread.
        s.addDatabaseActionListener(e -> {
            heard.add(e.getDatabaseAction());
            threads.add(Thread.currentThread());
        });

        BlenderData data = new BlenderData();
        data.setDesc("Line 1");
        BlenderKey key = new BlenderKey((short) 1);
        // This ADD with notify true is the only request in this test that should reach the
        // listener.
        assertEquals(0, s.processRequest(CLIENT, 0, DatabaseMethod.ADD, key, data, true));
        assertEquals(1, heard.size());
        assertSame(Thread.currentThread(), threads.get(0));
        DatabaseAction action = heard.get(0);
        assertEquals(0, action.getDatabaseCode());
        assertEquals(DatabaseMethod.ADD, action.getMethod());
        assertNotSame(data, action.getData());
        data.setDesc("changed after");
        assertEquals("Line 1", ((BlenderData) action.getData()).getDesc());

        // ADD of an existing key gives -3, and UPDATE, GET or DELETE of a missing key gives -4;
        // WRITE succeeds whether or not the key exists, as the new id 2 shows.
        assertEquals(-3, blender(s, DatabaseMethod.ADD, 1, "again", true));
        assertEquals(0, blender(s, DatabaseMethod.WRITE, 1, "Line one", false));
        assertEquals(0, blender(s, DatabaseMethod.WRITE, 2, "Line 2", false));
        assertEquals(0, blender(s, DatabaseMethod.UPDATE, 2, "Line two, longer", false));
        assertEquals(-4, blender(s, DatabaseMethod.UPDATE, 9, "none", false));
        assertEquals("Line one", desc(s, 1));
        assertEquals("Line two, longer", desc(s, 2));
        assertEquals("result -4", desc(s, 9));
        // GET_RECORD_COUNT returns the count itself rather than 0: two records before id 2 is
        // deleted, one after.
        assertEquals(2, blender(s, DatabaseMethod.GET_RECORD_COUNT, 0, "", false));
        assertEquals(0, blender(s, DatabaseMethod.DELETE, 2, "", false));
        assertEquals(-4, blender(s, DatabaseMethod.DELETE, 2, "", false));
        assertEquals(1, blender(s, DatabaseMethod.GET_RECORD_COUNT, 0, "", false));
        assertEquals(1, heard.size(), "only the successful request with notify is heard");

        // The proxy DataSource answers 1 when its second argument is 381 and -1 otherwise; once it
        // is added, table 381 comes back 1 and tables 20 and 50 come back -1.
        DataSource next = (DataSource) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {DataSource.class}, (p, m, a) -> (int) a[1] == 381 ? 1 : -1);
        s.addDataSource(next);
        assertEquals(1, s.processRequest(CLIENT, 381, DatabaseMethod.GET, key, data, false));
        assertEquals(-1, s.processRequest(CLIENT, 20, DatabaseMethod.GET, key, data, false));
        assertEquals(-1, s.processRequest(CLIENT, 50, DatabaseMethod.GET, key, data, false));
        // NEXT sent from a plain client id rather than a session gives -2.
        assertEquals(-2, blender(s, DatabaseMethod.NEXT, 1, "", false));

        // A second server on the same directory sees the rewrite of id 1 and the delete of id 2
        // without the first server being closed.
        DataServer restarted = start();
        assertEquals("Line one", desc(restarted, 1));
        assertEquals("result -4", desc(restarted, 2));
    }

    /**
     * Sends to table 7 with empty SetupData; the id may be a SessionId, which the session test
     * passes in order to move its cursor.
     */
    private static int setup(DataServer s, RemoteClientId c, DatabaseMethod m, SetupKey key) {
        return s.processRequest(c, 7, m, key, new SetupData(), false);
    }

    @Test
    void sessionCursorFollowsAnotherClientsAddsAndDeletes() {
        DataServer s = start();
        for (int id = 1; id <= 6; id++) {
            assertEquals(0, setup(s, CLIENT, DatabaseMethod.ADD, new SetupKey(id)));
        }
        // The session opens on table 7 after records 1 to 6 exist, and each FIRST or NEXT through
        // it writes the id it reached back into key.
        SessionId session = s.openSession(CLIENT, 7);
        SetupKey key = new SetupKey();
        assertEquals(0, setup(s, session, DatabaseMethod.FIRST, key));
        assertEquals(1, key.getId());
        assertEquals(0, setup(s, session, DatabaseMethod.NEXT, key));
        assertEquals(2, key.getId());
        // Another client deletes 2 while the cursor sits on it, and the next NEXT still lands on
        // 3, so the cursor keeps its place past a deleted current record.
        assertEquals(0, setup(s, OTHER, DatabaseMethod.DELETE, new SetupKey(2)));
        assertEquals(0, setup(s, session, DatabaseMethod.NEXT, key));
        assertEquals(3, key.getId());
        assertEquals(0, setup(s, OTHER, DatabaseMethod.DELETE, new SetupKey(1)));
        // Deleting 1 and adding 0 both fall before the cursor at 3, so NEXT still gives 4.
        assertEquals(0, setup(s, OTHER, DatabaseMethod.ADD, new SetupKey(0)));
        assertEquals(0, setup(s, session, DatabaseMethod.NEXT, key));
        assertEquals(4, key.getId());
        // With 6 deleted, 5 is the last record, and the NEXT after it returns 1, the end code.
        assertEquals(0, setup(s, OTHER, DatabaseMethod.DELETE, new SetupKey(6)));
        assertEquals(0, setup(s, session, DatabaseMethod.NEXT, key));
        assertEquals(5, key.getId());
        assertEquals(1, setup(s, session, DatabaseMethod.NEXT, key));

        // GET_NEXT repositions from the key's own id, 3, to the following record, 4, and NEXT then
        // continues from there to 5.
        key.setId(3);
        assertEquals(0, setup(s, session, DatabaseMethod.GET_NEXT, key));
        assertEquals(4, key.getId());
        assertEquals(0, setup(s, session, DatabaseMethod.NEXT, key));
        assertEquals(5, key.getId());
        s.closeSession(session);
    }

    /** The clause ActivityAlarm.getActivityClause builds. */
    private static String clause(long end, ActivityKey key) {
        // t packs the date parts into one decimal number so a single comparison orders rows by
        // time; the clause keeps rows after the key's time and before a day past end, plus rows at
        // the same time with a higher type, or the same type and a higher subtype. The key's
        // source is compared with column type and its type with subtype, so a page resumes just
        // after the last key read.
        String t = "year * 10000000000000 + month * 100000000000 + day * 1000000000 + hour * 10000000"
                + " + minute * 100000 + second * 1000 + millisecond";
        String at = Util.getSQLTime(key.getTime());
        return "(" + t + " > " + at + ") AND (" + t + " < " + Util.getSQLTime(end + 24 * 60 * 60 * 1000)
                + ") OR (" + t + " = " + at + " AND type > " + key.getSource()
                + ") OR (" + t + " = " + at + " AND type = " + key.getSource() + " AND subtype > "
                + key.getType() + ")";
    }

    /**
     * Adds one row on table 14 with the time, source and type set; any non-zero result fails the
     * test.
     */
    private static void activity(DataServer s, long time, int source, int type) {
        ActivityKey key = new ActivityKey();
        key.setTime(time);
        key.setSource((short) source);
        key.setType((short) type);
        assertEquals(0, s.processRequest(CLIENT, 14, DatabaseMethod.ADD, key, new ActivityData(), false));
    }

    @Test
    void activityQueryPagesByFiftyInItsWindowAndStopsPastTheEnd() {
        int[] nexts = {0};
        // This subclass counts every NEXT that passes through processRequest, so the test can
        // bound how far a multi-record query steps.
        DataServer s = new DataServer(dir.toString(), false) {
            @Override
            public int processRequest(RemoteClientId c, int t, DatabaseMethod m, Key k, dac.data.Data d,
                    boolean n) {
                nexts[0] += m == DatabaseMethod.NEXT ? 1 : 0;
                return super.processRequest(c, t, m, k, d, n);
            }
        };
        s.open();
        long t0 = LocalDateTime.of(2024, 5, 6, 10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        List<String> expected = new ArrayList<>();
        // three rows a minute for an hour: (source 0, type 0), (0, 1), (1, 0)
        for (int i = 0; i < 180; i++) {
            // i/3 is the minute, i%3/2 the source and i%3%2 the type, so i = 0, 1, 2 give (0,0),
            // (0,1), (1,0) at minute 0; rows from i = 30, minute 10, onwards are expected.
            activity(s, t0 + i / 3 * 60000L, i % 3 / 2, i % 3 % 2);
            if (i >= 30) {
                expected.add(t0 + i / 3 * 60000L + "/" + i % 3 / 2 + "/" + i % 3 % 2);
            }
        }
        // Thirty more rows three days later fall outside the window of a day past end and must
        // never be read.
        for (int i = 0; i < 30; i++) {
            activity(s, t0 + 3 * 86400000L + i * 60000L, 0, 0);
        }
        // Resetting here means only the query's steps are counted.
        nexts[0] = 0;
        long start = t0 + 10 * 60000L;
        long end = t0 + 30 * 60000L;

        ActivityKey rkey = new ActivityKey();
        // Starting one millisecond before start lets the strict > in the clause include rows at
        // start itself.
        rkey.setTime(start - 1);
        List<String> read = new ArrayList<>();
        List<Integer> pages = new ArrayList<>();
        QueryResult<ActivityKey, ActivityData> result;
        // Each page rebuilds the filter from the last key read, so the next clause begins just
        // after it, with 50 as the page size and end plus a day as the last argument; the loop
        // stops on an empty page.
        do {
            ActivityFilter filter = new ActivityFilter(rkey, new ActivityData(), clause(end, rkey), 50,
                    end + 86400000L);
            result = s.processMultiRequest(CLIENT, 14, DatabaseMethod.GET_MULTIPLE_RECORDS, filter);
            assertEquals(0, result.result);
            pages.add(result.size());
            for (G2Record r : result) {
                rkey = (ActivityKey) r.key;
                read.add(rkey.getTime() + "/" + rkey.getSource() + "/" + rkey.getType());
            }
        } while (result.size() > 0);
        // The 150 matching rows fill three pages of 50, and a fourth page comes back empty.
        assertEquals(List.of(50, 50, 50, 0), pages);
        assertEquals(expected, read);
        // Reading all 150 rows plus the 30 later ones would take 180 steps, so fewer shows the
        // scan stopped instead of walking on into the later rows.
        assertTrue(nexts[0] < 150 + 30, "the query read on past the end: " + nexts[0]);

        rkey.setTime(start - 1);
        // Here the last argument is end itself, yet the count in noRecords is still 150.
        ActivityFilter all = new ActivityFilter(rkey, new ActivityData(), clause(end, rkey), 50, end);
        assertEquals(150, s.processMultiRequest(CLIENT, 14, DatabaseMethod.GET_RECORD_COUNT, all).noRecords);
    }

    @Test
    void blenderListQueryReturnsTheMachinesUpToItsSize() {
        DataServer s = start();
        for (int id = 1; id <= 3; id++) {
            assertEquals(0, blender(s, DatabaseMethod.ADD, id, "Blender " + id, false));
        }
        BlenderKey bkey = new BlenderKey();
        // The clause is built from a new key's id, which admits all three blenders as the result
        // shows, and 255 caps the number of rows returned.
        GenericFilter<BlenderKey, BlenderData> filter = new GenericFilter<>(bkey, new BlenderData(),
                "id > " + bkey.getId(), 255);
        List<String> descs = new ArrayList<>();
        for (G2Record r : s.processMultiRequest(CLIENT, 0, DatabaseMethod.GET_MULTIPLE_RECORDS, filter)) {
            descs.add(((BlenderKey) r.key).getId() + " " + ((BlenderData) r.data).getDesc());
        }
        assertEquals(List.of("1 Blender 1", "2 Blender 2", "3 Blender 3"), descs);
        // With a cap of 2, only two of the three records come back.
        assertEquals(2, s.processMultiRequest(CLIENT, 0, DatabaseMethod.GET_MULTIPLE_RECORDS,
                new GenericFilter<>(bkey, new BlenderData(), "id > 0", 2)).size());
    }
}
