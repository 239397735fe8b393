/*
 * Watches the blender threads and reports any that go silent for too long. Each thread registers
 * itself, checks in after every probe and removes itself when it ends, and all three are keyed by
 * Thread.currentThread(). check(), run by the server once a minute, reports each thread silent
 * longer than the limit, once per silence.
 */
package dac.servers;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Watchdog of the blender threads. Each registers itself, checks in after every probe and leaves
 * when it ends; check(), run by the server once a minute, reports each thread silent longer than
 * the limit, once per silence.
 */
class ThreadMonitor {
    /** Milliseconds without a check-in before a thread is reported: 5 minutes. */
    long limit = 5 * 60 * 1000;

    /**
     * Concurrent because threads register, check in and leave while check() walks the values.
     */
    private final Map<Thread, ThreadInfo> threads = new ConcurrentHashMap<>();

    /** Registers the calling thread. */
    void addThread(ThreadInfo info) {
        info.thread = Thread.currentThread();
        threads.put(info.thread, info);
    }

    /** Records that the calling thread is alive. */
    void checkIn() {
        // A check-in from a thread that never registered finds nothing and is ignored.
        ThreadInfo info = threads.get(Thread.currentThread());
        if (info != null) {
            info.lastCheckIn = System.currentTimeMillis();
        }
    }

    /** Forgets the calling thread. */
    void remThread() {
        threads.remove(Thread.currentThread());
    }

    void check() {
        long now = System.currentTimeMillis();
        for (ThreadInfo info : threads.values()) {
            // Strictly more than limit: with the 5-minute limit, a thread whose last check-in was
            // 5 minutes and 1 ms ago is late.
            boolean late = now - info.lastCheckIn > limit;
            if (late && !info.reported) {
                G2Server.err.println("(" + new Date(now) + ") [" + info.thread.getName()
                        + "] blender " + info.id + " has not checked in since "
                        + new Date(info.lastCheckIn));
            }
            // Holding late here means a thread is reported once per silence and becomes reportable
            // again after its next check-in clears late.
            info.reported = late;
        }
    }
}
