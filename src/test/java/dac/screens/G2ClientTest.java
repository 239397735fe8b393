/*
 * Runs G2Client's live alarm tab against an in-process data server. Table-14 rows are added at
 * chosen ages and units and the date format come from a preferences file. The test checks which
 * rows appear and their unit text, how a posted action updates the tab, the 500-row cap on reload,
 * and that closed-frame bounds are restored for a new client.
 */
package dac.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dac.awt.AlarmPanel;
import dac.data.ActivityData;
import dac.data.ActivityKey;
import dac.data.Data;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.Key;
import dac.data.ShadowBlender;
import dac.data.filters.GenericFilter;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.remote.RemoteRecord;
import dac.remote.RemoteServer;
import dac.servers.DataServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class G2ClientTest {
    @TempDir
    Path dir;

    /** The server's calls, in process, over a data server (no RMI). */
    static class Server implements RemoteServer {
        final DataServer data;
        final List<DatabaseAction> actions = new ArrayList<>();

        Server(DataServer data) {
            this.data = data;
            // Every database action the data server posts is kept until the client fetches it.
            data.addDatabaseActionListener(e -> actions.add(e.getDatabaseAction()));
        }

        public RemoteClientId connect() {
            return new RemoteClientId(1);
        }

        public long getServerTime() {
            return System.currentTimeMillis();
        }

        public List<DatabaseAction> getDatabaseActions(RemoteClientId id) {
            // Copy then clear, so each action reaches the client once.
            List<DatabaseAction> list = new ArrayList<>(actions);
            actions.clear();
            return list;
        }

        public RemoteRecord remoteRequest(RemoteClientId id, int table, DatabaseMethod m, Key key, Data d) {
            // The status, key and data travel back together; notify false, so a client read posts
            // no action.
            return new RemoteRecord(data.processRequest(id, table, m, key, d, false), key, d);
        }

        @SuppressWarnings({ "rawtypes", "unchecked" })
        public QueryResult multiRequest(RemoteClientId id, int table, GenericFilter filter) {
            return data.processMultiRequest(id, table, DatabaseMethod.GET_MULTIPLE_RECORDS, filter);
        }

        public ShadowBlender getShadowBlender(RemoteClientId id, short blender) {
            // No blender runs in this test.
            return null;
        }
    }

    @Test
    void liveTabShowsTheLastHourInThePreferredUnitsAndKeepsItsBounds() throws Exception {
        Path prefs = Files.createDirectories(dir.resolve("client"));
        // units=1 makes the values show in kgs, as asserted below.
        Files.writeString(prefs.resolve("client.properties"), "units=1\ndateFormat=2\n");
        // The client reads its preferences and saves screen bounds in the directory this property
        // names.
        System.setProperty("dac.clientData", prefs.toString());
        DataServer data = new DataServer(Files.createDirectories(dir.resolve("server")).toString(), false);
        data.open();
        long now = System.currentTimeMillis();
        // Two hours old, so outside the last hour and never shown.
        add(data, now - 2 * 3600_000L, 9, 50000, false);
        add(data, now - 30 * 60_000L, 9, 100000, false);
        // The tab shows rows newest first: this voltage row is row 0, and 1234 shows as 12.34.
        add(data, now - 10 * 60_000L, 11, 1234, false);

        G2Client client = G2Client.get();
        client.setServer(new Server(data));
        ActivityAlarm[] alarm = new ActivityAlarm[1];
        JDesktopPane desktop = new JDesktopPane();
        SwingUtilities.invokeAndWait(() -> alarm[0] = client.createActivityAlarm());
        SwingUtilities.invokeAndWait(() -> alarm[0].toggle(desktop));
        AlarmPanel live = firstAlarmPanel(desktop);
        assertEquals(2, live.getRowCount());
        assertTrue(live.getValueAt(0, 1).toString().endsWith("voltage to 12.34"));
        // The stored 100000 shows as 10.0000 kgs.
        assertTrue(live.getValueAt(1, 1).toString().endsWith("throughput to 10.0000 kgs"));

        add(data, now, 7, 25000, true);
        // Only the row added with notify true posts an action, which this dispatch delivers.
        client.dispatchDatabaseActions();
        // An empty task on the event thread waits until the dispatched update has run.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(3, live.getRowCount());
        assertTrue(live.getValueAt(0, 1).toString().endsWith("steady rate to 2.5000 kgs"));

        // past 500 rows in the hour, a reload keeps the newest 500
        for (int i = 0; i < 500; i++) {
            // With the 3 earlier rows in the hour this makes 503, so a reload keeps the newest
            // 500.
            add(data, now - 20 * 60_000L + i, 9, 50000, false);
        }
        SwingUtilities.invokeAndWait(() -> alarm[0].actionPerformed(new ActionEvent(this, 0, "liveReload")));
        assertEquals(500, live.getRowCount());
        assertTrue(live.getValueAt(0, 1).toString().endsWith("steady rate to 2.5000 kgs"));
        // The voltage row survives because the 500 added rows are older than it.
        assertTrue(live.getValueAt(1, 1).toString().endsWith("voltage to 12.34"));

        JInternalFrame frame = desktop.getAllFrames()[0];
        SwingUtilities.invokeAndWait(() -> {
            frame.setBounds(12, 34, 700, 650);
            // Closing the frame saves its bounds to the preferences.
            alarm[0].close();
        });
        JInternalFrame reopened = new JInternalFrame();
        // A fresh client restores the saved bounds for screen 39.
        new G2Client().restoreScreenBounds(reopened, 39);
        assertEquals(frame.getBounds(), reopened.getBounds());
        System.clearProperty("dac.clientData");
    }

    /**
     * Adds one table-14 row with the attribute as key type, party 3, activity 3 and user "3";
     * notify decides whether an action is posted.
     */
    private static void add(DataServer data, long time, int attribute, long value, boolean notify) {
        ActivityKey key = new ActivityKey();
        key.setTime(time);
        key.setSource((short) 0);
        key.setType((short) attribute);
        ActivityData row = new ActivityData();
        row.setParty((short) 3);
        row.setAttribute((short) attribute);
        row.setActivity((short) 3);
        row.setNewValue(value);
        row.setUser("3");
        assertEquals(0, data.processRequest(new RemoteClientId(0), 14, DatabaseMethod.ADD, key, row, notify));
    }

    /**
     * Depth-first search for the first AlarmPanel; null when there is none.
     */
    private static AlarmPanel firstAlarmPanel(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof AlarmPanel) {
                return (AlarmPanel) child;
            }
            if (child instanceof Container) {
                AlarmPanel found = firstAlarmPanel((Container) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
