/*
 * Adds an end time to GenericFilter so a time-ordered activity query can stop scanning early.
 */
package dac.data.filters;

import dac.data.ActivityData;
import dac.data.ActivityKey;

/** A filter of activity records that also knows the end of its time window. */
public class ActivityFilter extends GenericFilter<ActivityKey, ActivityData> {
    private static final long serialVersionUID = 1L;

    private final long end;

    /** end is the time (ms) past which no record can match, so a query may stop there. */
    public ActivityFilter(ActivityKey key, ActivityData data, String clause, int size, long end) {
        super(key, data, clause, size);
        this.end = end;
    }

    /** True when the key's time is past the end time. */
    public boolean isPastEnd(ActivityKey key) {
        // The comparison is strict, so a key exactly at end is still inside the window: with end
        // 1000 and time 1000 this gives false.
        return key.getTime() > end;
    }
}
