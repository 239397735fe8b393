/*
 * Runs the client program. main finds the server in the RMI registry and calls setServer, which
 * records the client id and the server's clock offset. It then builds the main window on the Swing
 * thread and polls once a second for the database actions the server kept. Each non-empty poll is
 * queued onto the Swing thread, where every action goes, in order, to every registered listener.
 * The single instance from get() owns the preferences loaded at construction; the getters read
 * them, and saveScreenBounds writes the whole file back.
 */
package dac.screens;

import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.remote.RemoteClientId;
import dac.remote.RemoteServer;
import dac.remote.ServerConnection;
import dac.reports.ReportMetrics;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * The client program: connects to the server, keeps the client's own preferences in
 * client.properties in its data folder (-Ddac.clientData), hands the server's database actions
 * to its listeners on the Swing thread and shows a desktop from which the screens open.
 * Preferences: units (0 lbs, 1 kgs, 2 ozs, 3 grs), dateFormat (0 MM/dd/yyyy, 1 dd/MM/yyyy,
 * 2 yyyy-MM-dd), color.ID (#RRGGBB), font.ID (a font name or size), bounds.ID (x,y,width,height).
 */
public class G2Client {
    /** The code under which the screens take changes of the client's preferences. */
    private static final int PREFERENCES = 10001;
    /** Plain colors (RGB) by the setup id of the color. */
    private static final Map<Integer, Integer> DEFAULT_COLORS = Map.of(
            SetupData.ACTIVITY_BG, 0xD8E0EC, SetupData.ACTIVITY_FG, 0x000000);

    /**
     * get() creates this lazily under the class lock, so every caller shares the one instance and
     * its preferences.
     */
    private static G2Client client;
    /** Server clock less this client's clock, in milliseconds. */
    private static long serverTimeOffSet;

    /**
     * Loaded once at construction; savePrefs writes this whole map back, replacing the file's
     * earlier content.
     */
    private final Properties prefs = new Properties();
    /**
     * Every listener gets every dispatched action, in the order the listeners were added.
     */
    private final List<DatabaseListener> listeners = new ArrayList<>();
    /**
     * Null until setServer runs, and dispatchDatabaseActions reads it, so setServer must come
     * before polling.
     */
    private ServerConnection conn;

    /** Reads the preferences, writing the file with its defaults when it is missing. */
    G2Client() {
        File file = new File(getDataDir(), "client.properties");
        // If a file exists but cannot be read, the preferences stay empty and every getter falls
        // back to its default; the file is not rewritten in that case.
        if (file.exists()) {
            try (Reader in = new FileReader(file)) {
                prefs.load(in);
            }
            catch (IOException e) {
                System.err.println("(G2Client) " + file + ": " + e);
            }
        }
        else {
            // The folder is created first because FileWriter in savePrefs cannot create missing
            // folders.
            new File(getDataDir()).mkdirs();
            prefs.setProperty("units", "0");
            prefs.setProperty("dateFormat", "0");
            savePrefs();
        }
    }

    static synchronized G2Client get() {
        if (client == null) {
            client = new G2Client();
        }
        return client;
    }

    public static void main(String[] args) throws Exception {
        String host = System.getProperty("dac.host", "localhost");
        int port = Integer.getInteger("dac.rmiPort", 1099);
        G2Client client = get();
        // The lookup name must match the name the server binds; a failed lookup or cast ends main
        // with the exception.
        client.setServer((RemoteServer) LocateRegistry.getRegistry(host, port).lookup("G2Server"));
        // invokeAndWait makes sure the window exists before the polling loop begins.
        SwingUtilities.invokeAndWait(client::showMainWindow);
        // The loop never ends on its own; closing the window calls System.exit.
        while (true) {
            Thread.sleep(1000);
            client.dispatchDatabaseActions();
        }
    }

    /** Connects to server: takes a client id and the server's clock offset. */
    void setServer(RemoteServer server) throws RemoteException {
        RemoteClientId clientId = server.connect();
        // The offset is taken once, at connect time, and includes the call's network delay. For
        // example, a server time of 10,000 and a client time of 9,400 give +600 ms, which is added
        // to the local clock to estimate the server's.
        serverTimeOffSet = server.getServerTime() - System.currentTimeMillis();
        conn = new ServerConnection(server, clientId);
    }

    private void showMainWindow() {
        JFrame frame = new JFrame(getText((short) 36, "G2 Client"));
        JDesktopPane desktop = new JDesktopPane();
        // The alarm is built once and kept for the window's life: the menu item toggles it on the
        // desktop, and closing the window closes it.
        ActivityAlarm alarm = createActivityAlarm();
        JMenuItem activityItem = new JMenuItem(getText((short) 36, "Activity Logger"));
        activityItem.addActionListener(e -> alarm.toggle(desktop));
        JMenu screens = new JMenu(getText((short) 36, "Screens"));
        screens.add(activityItem);
        JMenuBar bar = new JMenuBar();
        bar.add(screens);
        frame.setJMenuBar(bar);
        frame.setContentPane(desktop);
        // DO_NOTHING_ON_CLOSE leaves closing to the listener below, so the alarm is closed before
        // System.exit.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                alarm.close();
                System.exit(0);
            }
        });
        frame.setSize(1000, 820);
        frame.setVisible(true);
    }

    /** The Activity Logger screen, given the weight units and date format of the preferences. */
    ActivityAlarm createActivityAlarm() {
        ActivityAlarm alarm = new ActivityAlarm();
        // The units go in under id 4 and the date format under id 1, as WRITE actions on
        // PREFERENCES. They are built locally and handed only to this alarm.
        alarm.databaseActionPerformed(preference(4, getInt("units", 0)));
        alarm.databaseActionPerformed(preference(1, getDateFormat()));
        return alarm;
    }

    /** A change of the client preference id to value, as the screens take it. */
    private static DatabaseAction preference(int id, int value) {
        SetupData data = new SetupData();
        data.setInt(value);
        return new DatabaseAction(PREFERENCES, DatabaseMethod.WRITE, new SetupKey(id), data);
    }

    /** Hands the database actions the server kept for this client to the listeners. */
    void dispatchDatabaseActions() {
        try {
            // This remote call blocks the polling thread; the whole list is then handed to the
            // Swing thread, so listeners are not called on this one.
            List<DatabaseAction> actions = conn.server.getDatabaseActions(conn.clientId);
            // An empty poll posts nothing to the Swing queue.
            if (!actions.isEmpty()) {
                SwingUtilities.invokeLater(() -> {
                    for (DatabaseAction action : actions) {
                        for (DatabaseListener listener : listeners) {
                            listener.databaseActionPerformed(action);
                        }
                    }
                });
            }
        }
        catch (RemoteException e) {
            // A failed poll is only logged; main's loop tries again a second later.
            System.err.println("(G2Client) server: " + e);
        }
    }

    /** Adds a listener; it is handed the server connection on the Swing thread once there is one. */
    void addDatabaseListener(DatabaseListener listener) {
        listeners.add(listener);
        // Only listeners added after setServer are handed a connection; setServer itself does not
        // walk the list.
        if (conn != null) {
            // Copied to a local so the queued task hands over the connection as it was when the
            // listener was added.
            ServerConnection c = conn;
            SwingUtilities.invokeLater(() -> listener.setRemoteServer(c));
        }
    }

    static String getDataDir() {
        // When dac.clientData is unset, this is .g2client in the user's home folder. Both the
        // constructor and savePrefs build the file path from it.
        return System.getProperty("dac.clientData", System.getProperty("user.home") + File.separator + ".g2client");
    }

    static long getServerTimeOffSet() {
        return serverTimeOffSet;
    }

    /** The text of a message of a screen; this client has only the given text. */
    static String getText(short screen, String text) {
        return text;
    }

    /** The colors kept under ids, each defaulting to the plain color of the setup id at its index. */
    Color[] getColors(int[] ids, int[] setupIds) {
        Color[] colors = new Color[ids.length];
        for (int i = 0; i < ids.length; i++) {
            String value = prefs.getProperty("color." + ids[i]);
            // ids and setupIds are read pairwise, so setupIds must be at least as long as ids. A
            // kept value goes through Color.decode, so "#FF0000" gives red; a setup id with no
            // plain color gives black.
            colors[i] = value != null ? Color.decode(value) : new Color(DEFAULT_COLORS.getOrDefault(setupIds[i], 0));
        }
        return colors;
    }

    int getDateFormat() {
        return getInt("dateFormat", 0);
    }

    String getFontName(int id) {
        return prefs.getProperty("font." + id, "SansSerif");
    }

    int getFontSize(int id) {
        // Reads the same font.ID key as getFontName: a kept number is used as the size, and no
        // kept value gives 8.
        return getInt("font." + id, 8);
    }

    ReportMetrics getPageMetrics() {
        // Returns a fresh ReportMetrics on each call; no preference feeds it.
        return new ReportMetrics();
    }

    /** Puts frame at the bounds kept under id, if any. */
    void restoreScreenBounds(JInternalFrame frame, int id) {
        String value = prefs.getProperty("bounds." + id);
        if (value != null) {
            // Expects exactly the x,y,width,height form that saveScreenBounds writes, such as
            // "10,20,640,480"; spaces around each number are trimmed.
            String[] b = value.split(",");
            frame.setBounds(Integer.parseInt(b[0].trim()), Integer.parseInt(b[1].trim()),
                    Integer.parseInt(b[2].trim()), Integer.parseInt(b[3].trim()));
        }
    }

    /** Keeps the frame's bounds (those it has when not maximized) under id. */
    void saveScreenBounds(JInternalFrame frame, int id) {
        Rectangle r = frame.getNormalBounds();
        prefs.setProperty("bounds." + id, r.x + "," + r.y + "," + r.width + "," + r.height);
        // Each call rewrites the whole preferences file at once.
        savePrefs();
    }

    private int getInt(String name, int def) {
        String value = prefs.getProperty(name);
        // A kept value that is not an integer makes parseInt throw NumberFormatException to the
        // caller; surrounding spaces are allowed.
        return value != null ? Integer.parseInt(value.trim()) : def;
    }

    private void savePrefs() {
        // Rewrites the file from prefs; Properties.store also writes a timestamp comment line
        // under the header.
        try (Writer out = new FileWriter(new File(getDataDir(), "client.properties"))) {
            prefs.store(out, "G2 client preferences");
        }
        catch (IOException e) {
            System.err.println("(G2Client) preferences: " + e);
        }
    }
}
