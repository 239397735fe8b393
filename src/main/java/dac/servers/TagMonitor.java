/*
 * Turns the material a blender used during each tag's period into usage records. All three entry
 * points funnel into logTags, which reads the blender record through the running G2Blender and
 * closes each selected tag. Closing a tag writes a table-5 row when material was used, then
 * advances that tag's log totals, change totals and start time. The record is written back once,
 * after all tags are done. setATag and the daily check end and restart a period at the same
 * current totals, while logAllTag restarts it at a separate set.
 */
package dac.servers;

import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.DatabaseMethod;
import dac.data.MaterialUsageData;
import dac.data.MaterialUsageKey;
import dac.remote.RemoteClientId;

import java.util.Calendar;

/**
 * Material usage by tag. Each tag (1 to 6) of a blender record keeps the hopper totals and time
 * its period started at (log totals and time). Closing a period writes a material usage record
 * (table 5) for a tag that has a value and used material: per hopper the material code and the
 * total minus the log total; the amount also adds to the tag's change total. The next period
 * then starts. The record is that of the running blender, read and written through it.
 */
class TagMonitor {
    private final DataServer dataServer;

    TagMonitor(DataServer dataServer) {
        this.dataServer = dataServer;
    }

    /** Closes the tag's period now, at the blender's current totals. */
    void setATag(short id, long time, short tag) {
        // Passing the same array as the end and the restart point means the next period starts at
        // exactly what this one ended at.
        long[] totals = MlanDac.getBlender(id).getShadowBlender().getTotals();
        // Tag filter is the given tag, and since 0 means the start time is not checked.
        logTags(id, time, totals, totals, tag, 0);
    }

    /**
     * Closes every tag's period at totals (the last ones before a clear or turnover) and starts
     * the next at prevTotals (the blender's totals now).
     */
    void logAllTag(short id, long time, long[] totals, long[] prevTotals) {
        logTags(id, time, totals, prevTotals, -1, 0);
    }

    /** Closes the period of every tag begun before the day of time, at the current totals. */
    void checkBlenderDailyTags(long time, short id) {
        // Local midnight of time's day: for a time of 14:30 this yields 00:00:00.000 of the same
        // date.
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long[] totals = MlanDac.getBlender(id).getShadowBlender().getTotals();
        // With since at midnight, a tag whose period began earlier today is skipped, so repeated
        // daily checks close each tag at most once a day.
        logTags(id, time, totals, totals, -1, day.getTimeInMillis());
    }

    /**
     * Closes the periods of tag (all tags when -1) begun before since (any time when 0).
     */
    private void logTags(short id, long time, long[] totals, long[] nextTotals, int tag, long since) {
        // clientId is the server's own client, so the read and writes below go through the blender
        // as the server.
        G2Blender blender = MlanDac.getBlender(id);
        RemoteClientId clientId = MlanDac.getSecurityServer().getServerClient();
        BlenderKey bKey = new BlenderKey();
        BlenderData bData = new BlenderData();
        blender.processRequest(clientId, DatabaseMethod.GET, bKey, bData, false);
        boolean changed = false;
        // Tags are numbered from 1, matching the getters' tag argument.
        for (int t = 1; t < BlenderData.TAGS; t++) {
            // Skip when a single tag was asked for and this is another one, or when a since bound
            // is set and this period began at or after it.
            if ((tag != -1 && t != tag) || (since != 0 && bData.getLogTagTime(t) >= since)) {
                continue;
            }
            MaterialUsageKey key = new MaterialUsageKey();
            MaterialUsageData data = new MaterialUsageData();
            // The usage row is keyed by close time, blender id and tag.
            key.setTime(time);
            key.setId(id);
            key.setTag((short) t);
            data.setTagValue(bData.getTagValue(t).trim());
            data.setStartTime(bData.getLogTagTime(t));
            boolean used = false;
            for (int h = 0; h < BlenderData.HOPPERS; h++) {
                // Example: totals[h] 1500 and a log total of 1200 give amount 300; the tag's
                // change total grows by 300, and its log total becomes nextTotals[h].
                long amount = totals[h] - bData.getLogTagTotal(t, h);
                used |= amount != 0;
                data.setMatCode(bData.getMatCode(h).trim(), h);
                data.setTotal(amount, h);
                // The change total accumulates over every closed period, including periods whose
                // row is not written.
                bData.setChangeTagTotal(bData.getChangeTagTotal(t, h) + amount, t, h);
                bData.setLogTagTotal(nextTotals[h], t, h);
            }
            // The closed period's end time becomes the next period's start time.
            bData.setLogTagTime(time, t);
            // Set even when no row is written, so the advanced totals and time are still saved.
            changed = true;
            // A row needs both used material (some hopper amount non-zero) and a non-blank tag
            // value; otherwise the period closes silently.
            if (used && !data.getTagValue().isEmpty()) {
                dataServer.processRequest(clientId, 5, DatabaseMethod.WRITE, key, data, true);
            }
        }
        // Nothing is written when every tag was filtered out, as happens on a daily check already
        // done today.
        if (changed) {
            blender.processRequest(clientId, DatabaseMethod.WRITE, bKey, bData, true);
        }
    }
}
