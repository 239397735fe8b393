/*
 * Immutable carrier of the next retrieval time, built by MlanDac.checkRetrievalTime when the
 * current one is reached.
 */
package dac.servers;

/** The daily retrieval-time event; it carries the next retrieval time. */
class RetrievalTimeEvent {
    private final long nextTime;

    /** @param nextTime the next retrieval time, in milliseconds */
    RetrievalTimeEvent(long nextTime) {
        this.nextTime = nextTime;
    }

    /** The next retrieval time, in milliseconds. */
    long getRetrievalTime() {
        return nextTime;
    }
}
