/*
 * Binds IdKey to version 1 for retrieval-time records; every key field comes from IdKey.
 */
package dac.data;

/** The key of a retrieval time (table 6): a number, 0 for the daily retrieval. */
public class RetrievalTimeKey extends IdKey {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 1;

    public RetrievalTimeKey() {
        super(CURRENT_VERSION);
    }
}
