/*
 * Callback that MlanDac calls on its timer thread at each retrieval time.
 */
package dac.servers;

/** Told once a day, at the end-of-day offset, that the day's data was retrieved. */
interface RetrievalTimeListener {
    void retrieved(RetrievalTimeEvent event);
}
