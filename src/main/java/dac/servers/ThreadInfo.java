/*
 * Per-thread record that ThreadMonitor keeps for one blender thread.
 */
package dac.servers;

/** A watched blender thread: its blender, thread and last check-in. */
class ThreadInfo {
    final short id;
    Thread thread;
    /**
     * Starts at construction, so a thread that never checks in is timed from when it was made;
     * volatile because the watched thread writes it and the checking thread reads it.
     */
    volatile long lastCheckIn = System.currentTimeMillis();
    boolean reported;

    ThreadInfo(short id) {
        this.id = id;
    }
}
