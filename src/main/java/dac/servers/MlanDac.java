/*
 * Builds the server's parts once, in an order where each gets what it needs. The data server is
 * opened with its SQL source before the security server, activity logger and blenders use it. The
 * first retrieval time is read only after the security server exists. All state is static and
 * shared by the blender threads, the timer threads and the remote calls that reach it through the
 * getters. Blender threads start once, from table 0 as it stands at start.
 */
package dac.servers;

import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.DatabaseMethod;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.remote.RemoteClientId;
import dac.remote.SessionId;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The server's parts: creates and holds the data server's users, starts one blender thread per
 * record of table 0 and runs the periodic work (dongle check, daily retrieval time, thread
 * watchdog), each once a minute.
 */
class MlanDac {
    private static DataServer dataServer;
    private static SecurityServer securityServer;
    private static ActivityLogger activityLogger;
    private static DeviceManager deviceManager;
    private static DongleFull dongle;
    private static TagMonitor monitor;
    private static ThreadMonitor threadMonitor;
    private static final Map<Short, G2Blender> blenders = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so the timer can walk the listeners without locking.
     */
    private static final List<RetrievalTimeListener> retrievalTimeListeners = new CopyOnWriteArrayList<>();
    /** The next retrieval time, in milliseconds. */
    static long retrievalTime;

    /**
     * Opens the store and starts the server's parts.
     *
     * @param dataDir the data folder
     * @param dongleComPort the dongle's COM port, empty for none
     * @param jdbcUrl the URL of the SQL data source
     * @param demo demo mode of the data server
     */
    static void start(String dataDir, String dongleComPort, String jdbcUrl, boolean demo) {
        dataServer = new DataServer(dataDir, demo);
        dataServer.addDataSource(new DataSourceSql(jdbcUrl));
        dataServer.open();
        securityServer = new SecurityServer(dataServer);
        activityLogger = new ActivityLogger(securityServer, dataServer);
        retrievalTimeListeners.add(activityLogger);
        deviceManager = new DeviceManager(dongleComPort);
        dongle = new DongleFull();
        monitor = new TagMonitor(dataServer);
        threadMonitor = new ThreadMonitor();
        startBlenders();
        retrievalTime = nextRetrievalTime(System.currentTimeMillis());

        // Two threads, so the slow dongle check never delays the retrieval and watchdog task;
        // daemon threads do not keep the process alive.
        ScheduledExecutorService timer = Executors.newScheduledThreadPool(2, r -> {
            Thread thread = new Thread(r, "Server timer");
            thread.setDaemon(true);
            return thread;
        });
        // The dongle check may wait up to ten minutes for a removed key, so it runs on its own.
        timer.scheduleWithFixedDelay(() -> runSafely(() -> {
            if (dongle.checkDongle()) {
                G2Server.err.println("The security key is missing.");
            }
        }), 1, 1, TimeUnit.MINUTES);
        // Both tasks first run a minute after start, then a minute after each run ends.
        timer.scheduleWithFixedDelay(() -> runSafely(() -> {
            checkRetrievalTime(System.currentTimeMillis());
            threadMonitor.check();
        }), 1, 1, TimeUnit.MINUTES);
    }

    /** Keeps a periodic task scheduled when it fails. */
    private static void runSafely(Runnable task) {
        // A ScheduledExecutorService does not run a task again once a run throws, so runtime
        // exceptions are logged to the debug stream here; Errors still end the task.
        try {
            task.run();
        } catch (RuntimeException e) {
            G2Server.debug.println("(MlanDac:timer)");
            e.printStackTrace(G2Server.debug);
        }
    }

    private static void startBlenders() {
        RemoteClientId clientId = securityServer.getServerClient();
        // The walk runs in a session of the server's own client on table 0.
        SessionId session = dataServer.openSession(clientId, 0);
        BlenderKey key = new BlenderKey();
        BlenderData data = new BlenderData();
        int status = dataServer.processRequest(session, 0, DatabaseMethod.FIRST, key, data, false);
        while (status == 0) {
            // FIRST and NEXT reuse the same key and data objects, so each blender gets copies;
            // status 0 means a record was found.
            BlenderKey bKey = (BlenderKey) key.copy();
            G2Blender blender = new G2Blender(dataServer, deviceManager, bKey,
                    (BlenderData) data.copy(), clientId, dongle);
            blenders.put(bKey.getId(), blender);
            // Each blender runs on its own thread named after its id, e.g. "Blender 4".
            new Thread(blender, "Blender " + bKey.getId()).start();
            status = dataServer.processRequest(session, 0, DatabaseMethod.NEXT, key, data, false);
        }
        dataServer.closeSession(session);
    }

    /**
     * Fires the retrieval-time event once the retrieval time is reached; the event carries the
     * next one.
     */
    static void checkRetrievalTime(long now) {
        // The next time is worked out every minute, so a changed setup 5 takes effect at the next
        // check.
        long next = nextRetrievalTime(now);
        // E.g. with an offset of 30 minutes, a check at 00:31 finds 00:30 reached, fires with
        // 00:30 tomorrow and stores that as the next time.
        if (now >= retrievalTime) {
            RetrievalTimeEvent event = new RetrievalTimeEvent(next);
            for (RetrievalTimeListener listener : retrievalTimeListeners) {
                listener.retrieved(event);
            }
        }
        retrievalTime = next;
    }

    /**
     * The next end-of-day time after now: the start of the local day plus the offset of setup 5
     * (minutes after midnight), or that time tomorrow once it has passed. Worked out as
     * ActivityLogger works it out, so that its check of the event's time holds.
     */
    static long nextRetrievalTime(long now) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now);
        long midTime = now - (cal.get(Calendar.HOUR_OF_DAY) * 3600000L
                + cal.get(Calendar.MINUTE) * 60000L + cal.get(Calendar.SECOND) * 1000L
                + cal.get(Calendar.MILLISECOND));
        long offset = 0;
        SetupData data = new SetupData();
        // Without setup 5 the offset stays 0, and the retrieval time is midnight.
        if (0 == dataServer.processRequest(securityServer.getServerClient(), 7, DatabaseMethod.GET,
                new SetupKey(5), data, false)) {
            offset = data.getL() * 60 * 1000;
        }
        // The comparison is strict, so at exactly the retrieval time the answer is already
        // tomorrow's.
        return now < midTime + offset ? midTime + offset : midTime + offset + 24 * 3600 * 1000;
    }

    static DataServer getDataServer() {
        return dataServer;
    }

    static SecurityServer getSecurityServer() {
        return securityServer;
    }

    static ActivityLogger getActivityLogger() {
        return activityLogger;
    }

    static DeviceManager getDeviceManager() {
        return deviceManager;
    }

    static TagMonitor getMonitor() {
        return monitor;
    }

    static ThreadMonitor getThreadMonitor() {
        return threadMonitor;
    }

    /** The blender of that id whose thread runs, or null. */
    static G2Blender getBlender(short id) {
        // Only blenders started by startBlenders are here; other ids give null.
        return blenders.get(id);
    }
}
