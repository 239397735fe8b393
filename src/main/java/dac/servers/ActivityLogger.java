/*
 * Records changes to blenders, alarms, recipes, operator numbers and work orders as rows in
 * activity table 14, and deletes rows older than the retention period held in setup entry 21.
 * Registered as a database-action listener, it decodes each shadow-blender update (code 123) field
 * by field into property, alarm and hopper rows. A write to setup entry 21 prunes the table at
 * once, and a retrieval-time event prunes it again when its time equals the computed daily cutoff.
 * The only two table writes are in the two log methods, which share lastTime so each new key time
 * is above the previous one. Each of these writes is skipped while retention reads as 0.
 */
package dac.servers;

import com.maguire.gg.common.MaterialType;

import dac.data.ActivityData;
import dac.data.ActivityKey;
import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.Data;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.Key;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.ShadowBlender;
import dac.data.WSBRecipeData;
import dac.data.WSBRecipeKey;
import dac.remote.RemoteClientId;
import dac.remote.SessionId;

import java.util.Calendar;
import java.util.HashMap;

/**
 * The log methods are synchronized on this logger. The event handlers are not synchronized, but
 * they reach the table only through those log methods or through their own pruning loops.
 */
public class ActivityLogger implements DatabaseActionListener, RetrievalTimeListener {
    /**
     * Hopper slot count: it bounds the 1000- and 2000-based attribute code ranges in the
     * four-argument log and the bit loop in logRecipeDownload.
     */
    private static final int HOPPERNUM = 12;
    private final DataServer dataServer;
    private final SecurityServer securityServer;
    /**
     * Server client used for the logger's own reads, writes and sessions; while it is null,
     * dbAction ignores every event.
     */
    private final RemoteClientId clientId;
    /**
     * Maps a parameter name to the attribute number written by logParameterChange; it is filled
     * once, in the constructor.
     */
    private HashMap<String, Short> attrMap = new HashMap<>();
    /** Key time of the last row written: a row in the same millisecond would overwrite it. */
    private long lastTime;

    /**
     * Registration with the data server comes last, so all fields are set before the first event
     * can arrive.
     */
    ActivityLogger(SecurityServer securityServer, DataServer dataServer) {
        this.securityServer = securityServer;
        this.dataServer = dataServer;
        this.clientId = securityServer.getServerClient();
        initParamAttrMap(this.attrMap);
        this.dataServer.addDatabaseActionListener(this);
    }

    @Override
    public void dbAction(DatabaseActionEvent pEvent) {
        // Without a server client none of the requests below could be made, so events are dropped
        // rather than handled.
        if (clientId != null) {
            databaseActionPerformed(pEvent.getDatabaseAction());
        }
    }

    /**
     * <i>Internal Use</i>
     *
     * Handles database actions for logging activities.
     */
    private void databaseActionPerformed(DatabaseAction action) {
        // The key is cast to SetupKey only after the database code is known to be 7, because the
        // && short-circuits first.
        if (action.getDatabaseCode() == 7 && ((SetupKey) action.getKey()).getId() == 21) {
            // retention setting changed: prune entries older than the retention period

            int logRetention = ((SetupData) action.getData()).getInt();
            // The retention value used here comes from the incoming change itself, not from a
            // database read, so pruning uses the value just written.
            long timeInMillis;
            long nextTime;

            long midTime;
            long setupTimeInMS = 0;
            Calendar cal = Calendar.getInstance();

            timeInMillis = cal.getTimeInMillis();
            // Midnight today is found by subtracting the elapsed time of day; at 10:15:30.250 that
            // is 36,930,250 ms.
            midTime = timeInMillis -
                    ((cal.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000) +
                            (cal.get(Calendar.MINUTE) * 60 * 1000) + (cal.get(Calendar.SECOND) * 1000) + (cal.get(Calendar.MILLISECOND)));

            SetupKey sKey = new SetupKey();
            SetupData sData = new SetupData();
            sKey.setId(5);

            // Setup entry 5 holds an offset in minutes after midnight; if the read fails the
            // offset stays 0 and the cutoff is midnight.
            if (0 == dataServer.processRequest(clientId, 7, DatabaseMethod.GET, sKey, sData, false)) {
                setupTimeInMS = sData.getL();
                setupTimeInMS *= 60 * 1000;   // convert minutes to milliseconds
            }

            // Picks the next occurrence of midnight plus offset. With an offset of 120 minutes at
            // 10:00, today's 02:00 has passed, so nextTime is tomorrow's 02:00.
            if (timeInMillis < (midTime + setupTimeInMS)) {
                nextTime = midTime + setupTimeInMS;
            } else {
                nextTime = midTime + setupTimeInMS + (24 * 3600 * 1000);
            }

            // Retention 0 and -1 both skip pruning; -1 still lets the log methods write, so rows
            // are then kept indefinitely.
            if (-1 != logRetention && 0 != logRetention) {
                SessionId sess = dataServer.openSession(clientId, 14);
                // go to first entry
                ActivityKey aKey = new ActivityKey();
                ActivityData aData = new ActivityData();
                int status = dataServer.processRequest(sess, 14, DatabaseMethod.FIRST, aKey, aData, false);

                long logEntryTimeInMS = aKey.getTime();


                // Cutoff is the most recent past occurrence minus retention days. With nextTime
                // tomorrow 02:00 and retention 30, rows before 02:00 thirty days before today are
                // removed. The loop stops at the first row at or past the cutoff, so only the
                // leading run of older rows, in the table's key order, is deleted. The (long) cast
                // keeps the multiplication from overflowing int.
                while ((status == 0) && ((logEntryTimeInMS < ((nextTime - (24L * 3600 * 1000)) - (long) logRetention * (24 * 3600 * 1000))))) {
                    // The delete goes through the client id, while the session cursor then
                    // advances from the same key with GET_NEXT.
                    dataServer.processRequest(clientId, 14, DatabaseMethod.DELETE, aKey, aData, false);
                    status = dataServer.processRequest(sess, 14, DatabaseMethod.GET_NEXT, aKey, aData, false);
                    logEntryTimeInMS = aKey.getTime();
                }

                // The session is closed only on this path; the loop itself throws nothing that
                // would skip it in the shown code.
                dataServer.closeSession(sess);
            }
        } else if (action.getDatabaseCode() == 123) {
            ShadowBlender sb = (ShadowBlender) action.getData();
            BlenderData bData = new BlenderData();
            // Blender record from database 0 supplies tag 2, which is used as the user text on
            // every row from this update.
            dataServer.processRequest(clientId, 0, DatabaseMethod.GET, new BlenderKey(sb.getId()), bData, false);
            // Because the left operand is the int 1 and the right is a String, this is
            // concatenation: "1" directly followed by the trimmed tag, with no space.
            String user = 1 + bData.getTagValue(2).trim();

            // Each updated field is handled independently, so one update can produce many rows.
            int fieldCount = sb.getUpdatedFieldCount();

            for (int x = 0; x < fieldCount; x++) {
                // Matches the whole field value. Hopper fields carry a nonzero high word, so they
                // never match these cases, and these cases have a zero high word, so they never
                // match the hopper branches below.
                switch (sb.getUpdatedField(x)) {
                    case 5:
                        logProperty(sb.getId(), (short) 5, (short) 3, sb.getSoftwareType(), user);
                        break;
                    case 6:
                        logAlarm(sb.getAlarm(), sb.getId());
                        break;
                    case 7:
                        // A negative comparison logs code 1, a positive one logs code 2, and zero
                        // logs nothing.
                        if (sb.getCompareSteadyRate() < 0)
                            logProperty(sb.getId(), (short) 7, (short) 1, sb.getSteadyRate(), user);
                        else if (sb.getCompareSteadyRate() > 0)
                            logProperty(sb.getId(), (short) 7, (short) 2, sb.getSteadyRate(), user);
                        break;
                    case 9:
                        if (sb.getCompareThroughput() < 0)
                            logProperty(sb.getId(), (short) 9, (short) 1, sb.getThruput(), user);
                        else if (sb.getCompareThroughput() > 0)
                            logProperty(sb.getId(), (short) 9, (short) 2, sb.getThruput(), user);
                        break;
                    case 11:
                        if (sb.getCompareVoltage() < 0)
                            logProperty(sb.getId(), (short) 11, (short) 1, sb.getVoltage(), user);
                        else if (sb.getCompareVoltage() > 0)
                            logProperty(sb.getId(), (short) 11, (short) 2, sb.getVoltage(), user);
                        break;
                    case 12:
                        // Weight units 0, 1, 2 and 4 map to values 10000 to 10003. Any other unit
                        // value, such as 3, writes no row.
                        if (sb.getWeightUnits() == 0)
                            logProperty(sb.getId(), (short) 12, (short) 3, 10000L, user);
                        else if (sb.getWeightUnits() == 1)
                            logProperty(sb.getId(), (short) 12, (short) 3, 10001L, user);
                        else if (sb.getWeightUnits() == 2)
                            logProperty(sb.getId(), (short) 12, (short) 3, 10002L, user);
                        else if (sb.getWeightUnits() == 4)
                            logProperty(sb.getId(), (short) 12, (short) 3, 10003L, user);
                        break;
                    case 14:
                        logProperty(sb.getId(), (short) 14, (short) 3, sb.getParamValue(), user);
                        break;
                    case 15:
                        // A confirm-pending flag makes the row code 20 instead of 3. The recipe
                        // name is found by a full scan of database 8.
                        logRecipeChange(
                                clientId,
                                (short) 0,
                                sb.getId(),
                                findRecipeName(sb.getRequestedRecipeNumber()),
                                sb.getRequestedRecipeNumber(),
                                user,
                                sb.getRecipeConfirmPending()
                        );
                        break;
                    case 16:
                        // Attributes 5000 and 6000 are the same ones the operator and work-order
                        // methods write.
                        logProperty(sb.getId(), (short) 5000, (short) 3, sb.getOperatorNum(), user);
                        break;
                    case 17:
                        logProperty(sb.getId(), (short) 6000, (short) 3, sb.getWorkOrdNum(), user);
                        break;
                }

                // low word: kind of hopper update, high word: bitmask of affected hoppers
                int updateKind = sb.getUpdatedField(x) & 0xffff;
                // For example, field 0x00050002 gives updateKind 2 and hopperMask 5, so hoppers 0
                // and 2 are logged.
                int hopperMask = (sb.getUpdatedField(x) >>> 16) & 0xffff;

                if (updateKind == 2 && hopperMask != 0) {
                    // The software type value bounds the hopper index here, so mask bits at or
                    // above it are ignored.
                    for (int i = 0; i < sb.getSoftwareType(); i++) {
                        if ((hopperMask & (1 << i)) > 0) {
                            // 10014 stays as the value for any hopper type that none of the cases
                            // below matches.
                            long hopperType = 10014L;
                            // Only software type 4 gives COLOR its own value of 10011; otherwise
                            // COLOR and ADDITIVE both log 10010.
                            if (sb.getSoftwareType() == 4)
                                switch (sb.getHopperType(i)) {
                                    case REGRIND:
                                        hopperType = 10008L;
                                        break;
                                    case NATURAL:
                                        hopperType = 10009L;
                                        break;
                                    case COLOR:
                                        hopperType = 10011L;
                                        break;
                                    case ADDITIVE:
                                        hopperType = 10010L;
                                        break;
                                }
                            else
                                switch (sb.getHopperType(i)) {
                                    case REGRIND:
                                        hopperType = 10008L;
                                        break;
                                    case NATURAL:
                                        hopperType = 10009L;
                                        break;
                                    case COLOR:
                                    case ADDITIVE:
                                        hopperType = 10010L;
                                        break;
                                }
                            // A confirmed change is logged with code 20, an unconfirmed one with
                            // code 3.
                            int dest = sb.isHopperTypeConfirm(i) ? 20 : 3;
                            // Attribute 28+i is the same numbering that the four-argument log
                            // derives from codes 2000+i.
                            logProperty(sb.getId(), (short) (28 + i), (short) dest, hopperType, user);
                        }
                    }
                } else if (updateKind == 1 && hopperMask != 0) {
                    for (int i = 0; i < sb.getSoftwareType(); i++) {
                        if ((hopperMask & (1 << i)) > 0) {
                            // With software type 4, hopper 1 is skipped even when its mask bit is
                            // set.
                            if (i == 1 && sb.getSoftwareType() == 4) continue;
                            long hopperSetting = sb.getHopperSetting(i);
                            int dest = sb.isHopperSettingConfirm(i) ? 20 : 3;
                            // Attribute 16+i matches the four-argument log's mapping of codes
                            // 1000+i.
                            logProperty(sb.getId(), (short) (16 + i), (short) dest, hopperSetting, user);
                        }
                    }
                }
            }
            // Cleared only after all fields are processed, so case 15 above has already read the
            // pending flag.
            sb.clearRecipeConfirmPending();
        }
    }

    /**
     * <i>Internal Use</i>
     *
     * Log a property change.
     *
     * @param party    the unique DAC host identifier for the party the activity is attributable to, typically a blender number.
     * @param attrCode the unique identifier attribute of the activity, typically the identifier of a parameter.
     * @param code     the activity code.
     * @param value    value associated with the activity.
     * @param user How this activity was initiated.
     */
    private void logProperty(short party, short attrCode, short code, long value, String user) {
        // Rows from blender events use source 0 and type 1. The recipe, operator and work-order
        // methods use source 1 instead.
        log(this.clientId, (short) 0, (short) 1, party,
                attrCode, code, value, user
        );
    }

    /**
     * <i>Internal Use</i>
     *
     * logs a database event for an alarm being raised or cleared.
     *
     * @param alarm The alarm bits.
     * @param alarmId The party number for the alarm.
     */
    private void logAlarm(int alarm, short alarmId) {
        // Alarm rows carry the fixed user text "3" rather than a user name.
        String user = Short.toString((short) 3);
        // With bit 0x80 set, a row is written only if some low seven bits are set: 0x83 logs
        // 10012, while 0x80 alone logs nothing.
        if ((alarm & 0x80) == 0x80) {
            if ((alarm & 0x7f) > 0) {//alarm set
                log(this.clientId, (short) 0, (short) 0, alarmId,
                        (short) 15, (short) 19, 10012L, user
                );
            }
        } else if (alarm == 0) { //all clear
            // A zero alarm word logs the all-clear value 10013 under the same attribute 15 and
            // code 19.
            log(this.clientId, (short) 0, (short) 0, alarmId,
                    (short) 15, (short) 19, 10013L, user
            );
        } else {
            // Any other word without bit 0x80 gets its attribute from getAlarmAttr, and a result
            // of 0 or less writes nothing.
            short activity = ActivityData.getAlarmAttr(alarm);
            if (activity > 0) {
                log(this.clientId, (short) 0, (short) 0, alarmId,
                        activity, (short) 18, 10007L, user
                );
            }
        }
    }

    /**
     * Log an activity to the activity log.  Note that activity logging must be enabled.
     *
     * @param attrCode the unique identifier attribute of the activity, typically the identifier of a parameter.
     * @param party    the unique DAC host identifier for the party the activity is attributable to, typically a blender number.
     * @param value    value associated with the activity.
     */
    public synchronized void log(RemoteClientId clientId, int attrCode, short party, long value) {

        // A null client returns before anything is read or written.
        if (clientId == null) return;

        SetupKey sKey = new SetupKey(21);
        SetupData sData = new SetupData();
        int retention = 0;

        // Retention is re-read from setup 21 on every call. A failed read leaves it 0, which
        // suppresses the write.
        if (0 == dataServer.processRequest(clientId, 7, DatabaseMethod.GET, sKey, sData, false)) {
            retention = sData.getInt();
        }

        if (0 != retention) {
            ActivityKey aKey = new ActivityKey();
            ActivityData aData = new ActivityData();

            // The key time is the wall clock in ms at the moment of the write, past the last row's.
            aKey.setTime(lastTime = Math.max(System.currentTimeMillis(), lastTime + 1));

            aKey.setSource((short) 1);
            aKey.setType((short) 1);


            // The user text is "2", followed by a space and the user name when security is
            // enabled.
            String user = Short.toString((short) 2);
            if (securityServer.isSecurityEnabled())
                user += " " + securityServer.getUserName(clientId);
            aData.setUser(user);

            aData.setParty(party);

            short attribute;
            // Hopper codes are folded into attribute ranges: 1003 becomes 19, and 2005 becomes 33.
            // Codes outside these ranges and the listed values get attribute 0.
            if (attrCode >= 1000 && attrCode < 1000 + HOPPERNUM) {
                attribute = (short) (16 + (attrCode - 1000));
            } else if (attrCode >= 2000 && attrCode < 2000 + HOPPERNUM) {
                attribute = (short) (28 + (attrCode - 2000));
            } else if (attrCode == 4000) {
                // Key time was already reserved above. The recipe rows take their own later times,
                // so this reserved time is never written.
                logRecipeChange(clientId, (short) 1, party, findRecipeName(value), value, user);
                return;  // Special handling of this event for recipe names
            } else if (attrCode == 5000) {
                attribute = 5000;
            } else if (attrCode == 6000) {
                attribute = 6000;
            } else if (attrCode == 7000) {
                // Code 7000 is written under attribute 9, the same attribute the event path uses
                // for field 9.
                attribute = 9;
            } else attribute = 0;

            aData.setAttribute(attribute);

            aData.setActivity((short) 3);

            if (attrCode >= 2000 && attrCode < 2000 + HOPPERNUM) {  // hopper type codes are mapped; others leave the value unset
                if (value == 1L) {
                    aData.setNewValue(10008L);
                } else if (value == 2L) {
                    aData.setNewValue(10009L);
                } else if (value == 3L) {
                    aData.setNewValue(10010L);
                }
            } else {
                aData.setNewValue(value);
            }

            // retKey is true for every log write, here and in the eight-argument log.
            dataServer.processRequest(clientId, 14, DatabaseMethod.WRITE, aKey, aData, true);
        }
    }

    /**
     * Log a batch of changed recipe values to the activity log.  Only the values that have a bit corresponding to
     * that recipe value set in the three respective recipe bitmasks are logged.
     *
     * @param recipeId A unique ID to group the recipe values into.
     * @param recipeLarge The hopper material types.
     * @param recipeShort The short recipe values.
     * @param cloadNames The parameter names.
     * @param cloadLimits The parameter values.
     * @param recipeLargeBitmask The material type bitmask.
     * @param recipeShortBitmask The short recipe value bitmask.
     * @param cloadBitmask The parameter bitmask.
     */
    public synchronized void logRecipeDownload(
            RemoteClientId clientId, short recipeId, MaterialType[] recipeLarge, short[] recipeShort, String[] cloadNames, int[] cloadLimits,
            short recipeLargeBitmask, short recipeShortBitmask, short cloadBitmask) {

        // A null client returns before anything is written, so no entries are logged.
        if (clientId == null) return;

        try {
            // Bit i of each mask selects slot i, so each array must have an entry at every index
            // whose bit is set, or the index fails.
            for (int i = 0; i < HOPPERNUM; i++) {
                if ((recipeLarge != null) && ((recipeLargeBitmask & (1 << i)) != 0)) {
                    // A 1 ms pause comes before each hopper row, and logRecipeChange likewise
                    // pauses between its two rows.
                    Thread.sleep(1);
                    // The material type's numeric value goes through the 2000-code mapping: 1, 2
                    // and 3 become 10008 to 10010, and other values leave the row's value unset.
                    log(clientId, 2000 + i, recipeId, recipeLarge[i].getValue());
                }
                if ((recipeShort != null) && ((recipeShortBitmask & (1 << i)) != 0)) {
                    Thread.sleep(1);
                    log(clientId, 1000 + i, recipeId, recipeShort[i]);
                }
                // Parameter rows need both the names and limits arrays. They are keyed by name
                // through the attribute map, not by slot.
                if (null != cloadNames && null != cloadLimits && (0 != (cloadBitmask & (1 << i)))) {
                    logParameterChange(clientId, recipeId, cloadNames[i], cloadLimits[i]);
                }
            }
        } catch (InterruptedException ie) {
            // An interrupt during a pause stops the remaining slots and restores the thread's
            // interrupt flag. Rows already written stay.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Log a failed recipe download
     *
     * @param recipeId A unique ID to group the recipe values into.
     * @param recipeNum The recipe number to be downloaded.
     */
    public synchronized void logDownloadFailed(RemoteClientId clientId, short recipeId, long recipeNum) {
        if (clientId == null) return;

        // The name is appended only when it is non-null and not blank, so the user text is never
        // left with a trailing space.
        String user = Short.toString((short) 2);
        if (securityServer.isSecurityEnabled()) {
            String name = securityServer.getUserName(clientId);
            if (name != null && !name.trim().isEmpty()) user += " " + name.trim();
        }
        // Written with attribute 4000 and code 21, and with the requested recipe number as the
        // value.
        log(clientId, (short) 1, (short) 1, recipeId,
                (short) 4000, (short) 21, recipeNum, user
        );
    }

    /**
     * Log an operator number change to the activity log.
     *
     * @param recipeId A unique ID to group the recipe values into.
     * @param operStr The operator number.
     */
    public synchronized void logOperatorChange(RemoteClientId clientId, short recipeId, String operStr) {
        if (clientId == null) return;

        // A null operator string is treated as empty, and surrounding spaces are removed before
        // parsing.
        operStr = null == operStr ? "" : operStr.trim();
        String user = Short.toString((short) 2);
        if (securityServer.isSecurityEnabled()) user += " " + securityServer.getUserName(clientId);

        // An empty operator number is logged as value 0 under attribute 5000.
        if (operStr.isEmpty()) {
            log(clientId, (short) 1, (short) 1, recipeId,
                    (short) 5000, (short) 3, 0L, user
            );
        } else {
            try {
                // Long.parseLong accepts a leading sign. A value too large for a long throws and
                // falls to the text branch below.
                long l = Long.parseLong(operStr);
                log(clientId, (short) 1, (short) 1, recipeId,
                        (short) 5000, (short) 3, l, user
                );
            } catch (NumberFormatException nfe) {
                // Non-numeric text such as "A12" is logged under attribute 5001 with value 0, and
                // the text itself stored as the user field.
                log(clientId, (short) 1, (short) 1, recipeId,
                        (short) 5001, (short) 3, 0L, operStr
                );
            }
        }
    }

    /**
     * Log a work order number change to the activity log.
     *
     * @param recipeId A unique ID to group the recipe values into.
     * @param workorderStr The work order number.
     */
    public synchronized void logWorkOrderChange(RemoteClientId clientId, short recipeId, String workorderStr) {
        if (clientId == null) return;

        // The same rules as operator changes apply, with attributes 6000 and 6001.
        workorderStr = null == workorderStr ? "" : workorderStr.trim();
        String user = Short.toString((short) 2);
        if (securityServer.isSecurityEnabled()) user += " " + securityServer.getUserName(clientId);

        if (workorderStr.isEmpty()) {
            log(clientId, (short) 1, (short) 1, recipeId,
                    (short) 6000, (short) 3, 0L, user
            );
        } else {
            try {
                long l = Long.parseLong(workorderStr);
                log(clientId, (short) 1, (short) 1, recipeId,
                        (short) 6000, (short) 3, l, user
                );
            } catch (NumberFormatException nfe) {
                // Non-numeric text is stored in the user field under 6001 instead of the user
                // name.
                log(clientId, (short) 1, (short) 1, recipeId,
                        (short) 6001, (short) 3, 0L, workorderStr
                );
            }
        }
    }

    /**
     * Log a recipe name change to the activity log as well as its associated recipe number.
     *
     * @param recipeId A unique ID to group the recipe values into.
     * @param recipeName The recipe name.
     * @param recipeNum The recipe number.
     */
    public synchronized void logRecipeChange(RemoteClientId clientId, short recipeId, String recipeName, long recipeNum) {
        // The user text is built as in logDownloadFailed, and the rows are then logged with
        // direction 1 as their source.
        String user = Short.toString((short) 2);
        if (securityServer.isSecurityEnabled()) {
            String name = securityServer.getUserName(clientId);
            if (name != null && !name.trim().isEmpty()) user += " " + name.trim();
        }
        logRecipeChange(clientId, (short) 1, recipeId, recipeName, recipeNum, user);
    }

    /**
     * Log a recipe name change to the activity log as well as its associated recipe number.
     *
     * @param recipeId A unique ID to group the recipe values into.
     * @param direction the direction code
     * @param recipeName The recipe name.
     * @param recipeNum The recipe number.
     */
    public synchronized void logRecipeChange(RemoteClientId clientId, short direction, short recipeId, String recipeName, long recipeNum, String user) {
        // Delegates with confirmed false, so the rows carry code 3.
        logRecipeChange(clientId, direction, recipeId, recipeName, recipeNum, user, false);
    }

    /**
     * Log a recipe name change to the activity log as well as its associated recipe number.
     *
     * @param clientId the Client ID
     * @param direction the direction code
     * @param recipeId a unique id
     * @param recipeName the recipe name
     * @param recipeNum the recipe number
     * @param confirmed if property change confirmed
     */
    public synchronized void logRecipeChange(RemoteClientId clientId, short direction, short recipeId, String recipeName, long recipeNum, String user, boolean confirmed) {
        if (clientId == null) return;

        // Code 20 marks a confirmed change and 3 an unconfirmed one, as for hopper rows.
        int code = confirmed ? 20 : 3;

        // A blank or null name writes only the number row; otherwise two rows are written, name
        // first.
        if (recipeName != null && !recipeName.trim().isEmpty()) {
            // The name row stores the trimmed recipe name in the user field, with the recipe
            // number as its value.
            log(clientId, direction, (short) 1, recipeId, (short) 4001,
                    (short) code, recipeNum, recipeName.trim()
            );

            try {
                // An interrupt here is recorded on the thread without aborting, so the number row
                // is still written.
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // The number row carries the user text and always follows the optional name row.
        log(clientId, direction, (short) 1, recipeId, (short) 4000,
                (short) code, recipeNum, user
        );
    }

    /**
     * Obtain the recipe name based on the recipe number.
     *
     * @param recipeNum to match to a recipe number.
     * @return the recipe name or empty string.
     */
    private String findRecipeName(long recipeNum) {
        // Numbers of 0 or less return "" without opening a session.
        if (recipeNum <= 0) return "";
        // Get recipe name from database
        SessionId sessId = dataServer.openSession(this.clientId, 8);
        // Recipes are scanned linearly from the first record until the number matches, so the cost
        // grows with the recipe count.
        try {
            WSBRecipeKey sKey = new WSBRecipeKey();
            WSBRecipeData sData = new WSBRecipeData();
            // Go to first WSB recipe name
            int status = dataServer.processRequest(sessId, 8, DatabaseMethod.FIRST, sKey, sData, false);
            while (status == 0) {
                if (sData.getNum() == recipeNum) {
                    // The name is read from the key, not the data, and is trimmed.
                    return sKey.getName().trim();
                }
                status = dataServer.processRequest(sessId, 8, DatabaseMethod.NEXT, sKey, sData, false);
            }
        } finally {
            // The finally block closes the session on the early return as well as after the loop.
            dataServer.closeSession(sessId);
        }
        // No match returns "", which makes logRecipeChange skip the name row.
        return "";
    }

    /**
     * Log an activity to the activity log.  Note that activity logging must be enabled.
     *
     * @param source the source of the activity.
     * @param type the type of the activity.
     * @param party the party the activity is attributable to.
     * @param attribute the property to be logged.
     * @param code the activity code.
     * @param value the value being assigned to the property.
     * @param user The user or description logged with the activity.
     */
    public synchronized void log(
            RemoteClientId clientId, short source, short type, short party, short attribute, short code, long value, String user) {

        SetupKey sKey = new SetupKey(21);
        SetupData sData = new SetupData();

        int retention = 0;

        // As in the four-argument log, a failed read of setup 21 leaves retention 0 and nothing is
        // written.
        if (0 == dataServer.processRequest(clientId, 7, DatabaseMethod.GET, sKey, sData, false)) {
            retention = sData.getInt();
        }

        if (0 != retention) {

            ActivityKey aKey = new ActivityKey();

            // Math.max keeps key times strictly rising even when the clock repeats or steps back.
            // With lastTime 1000 and a clock reading of 1000 or 990, the key is 1001.
            aKey.setTime(lastTime = Math.max(System.currentTimeMillis(), lastTime + 1));

            aKey.setSource(source);
            aKey.setType(type);
            ActivityData aData = new ActivityData();

            aData.setParty(party);
            aData.setAttribute(attribute);
            aData.setActivity(code);
            aData.setNewValue(value);
            aData.setUser(user);

            dataServer.processRequest(clientId, 14, DatabaseMethod.WRITE, aKey, aData, true);
        }
    }

    /**
     * Call this method when logging a parameter change.
     *
     * @param clientId the client id
     * @param recipeId the recipe id
     * @param paramName the parameter name
     * @param newValue the new value
     */
    synchronized void logParameterChange(RemoteClientId clientId, short recipeId, String paramName, int newValue) {
        // The user name is appended whenever security is enabled, without the blank check used by
        // the recipe methods.
        String user = Short.toString((short) 2);
        if (securityServer.isSecurityEnabled()) user += " " + securityServer.getUserName(clientId);
        // Unknown names give attribute 0, so their rows cannot be told apart by attribute.
        short attr = findAttributeForParam(paramName);
        // The int limit is widened to long for the row value.
        log(clientId, (short) 1, (short) 1, recipeId,
                attr, (short) 3, newValue, user
        );
    }

    /**
     * Find the attribute value for the parameter name.
     *
     * @param paramName the parameter name to look up
     * @return the attribute value or 0 if not found
     */
    private short findAttributeForParam(final String paramName) {
        // The lookup is exact and case-sensitive with no trimming. A null name finds nothing,
        // because HashMap allows a null key, and so gives 0.
        Short attr = attrMap.get(paramName);
        return null == attr ? 0 : attr;
    }

    /**
     * init the attribute map.
     *
     * @param attrMap the map to update
     */
    private void initParamAttrMap(final HashMap<String, Short> attrMap) {
        // Clearing first means a repeated call leaves exactly this set of entries.
        attrMap.clear();
        // Codes run consecutively from 101 to 334, one per name.
        attrMap.put("FLG", (short) 101);
        attrMap.put("MIX", (short) 102);
        attrMap.put("FCV", (short) 103);
        attrMap.put("DTI", (short) 104);
        attrMap.put("KDF", (short) 105);
        attrMap.put("WDF", (short) 106);
        attrMap.put("BER", (short) 107);
        attrMap.put("ROC", (short) 108);
        attrMap.put("ROV", (short) 109);
        attrMap.put("RHL", (short) 110);
        attrMap.put("FUL", (short) 111);
        attrMap.put("MAX", (short) 112);
        attrMap.put("TH", (short) 113);
        attrMap.put("TL", (short) 114);
        attrMap.put("PRT", (short) 115);
        attrMap.put("DLY", (short) 116);
        attrMap.put("PRC", (short) 117);
        attrMap.put("STL", (short) 118);
        attrMap.put("LCL", (short) 119);
        attrMap.put("LCH", (short) 120);
        attrMap.put("LCF", (short) 121);
        attrMap.put("LCZ", (short) 122);
        attrMap.put("DS1", (short) 123);
        attrMap.put("DS2", (short) 124);
        attrMap.put("XCV", (short) 125);
        attrMap.put("XRC", (short) 126);
        attrMap.put("TCV", (short) 127);
        attrMap.put("TRC", (short) 128);
        attrMap.put("XTP", (short) 129);
        attrMap.put("MPO", (short) 130);
        attrMap.put("SCR", (short) 131);
        attrMap.put("XAL", (short) 132);
        // Lines from here to 827 form twelve blocks of fourteen names, one block per leading
        // character 1 to 9 and A to C, covering codes 133 to 300.
        attrMap.put("1TY", (short) 133);
        attrMap.put("1CS", (short) 134);
        attrMap.put("1AL", (short) 135);
        attrMap.put("1XT", (short) 136);
        attrMap.put("1SE", (short) 137);
        attrMap.put("1WT", (short) 138);
        attrMap.put("1TI", (short) 139);
        attrMap.put("1MI", (short) 140);
        attrMap.put("1NC", (short) 141);
        attrMap.put("1PT", (short) 142);
        attrMap.put("1RP", (short) 143);
        attrMap.put("1RD", (short) 144);
        attrMap.put("1LA", (short) 145);
        attrMap.put("1PO", (short) 146);
        attrMap.put("2TY", (short) 147);
        attrMap.put("2CS", (short) 148);
        attrMap.put("2AL", (short) 149);
        attrMap.put("2XT", (short) 150);
        attrMap.put("2SE", (short) 151);
        attrMap.put("2WT", (short) 152);
        attrMap.put("2TI", (short) 153);
        attrMap.put("2MI", (short) 154);
        attrMap.put("2NC", (short) 155);
        attrMap.put("2PT", (short) 156);
        attrMap.put("2RP", (short) 157);
        attrMap.put("2RD", (short) 158);
        attrMap.put("2LA", (short) 159);
        attrMap.put("2PO", (short) 160);
        attrMap.put("3TY", (short) 161);
        attrMap.put("3CS", (short) 162);
        attrMap.put("3AL", (short) 163);
        attrMap.put("3XT", (short) 164);
        attrMap.put("3SE", (short) 165);
        attrMap.put("3WT", (short) 166);
        attrMap.put("3TI", (short) 167);
        attrMap.put("3MI", (short) 168);
        attrMap.put("3NC", (short) 169);
        attrMap.put("3PT", (short) 170);
        attrMap.put("3RP", (short) 171);
        attrMap.put("3RD", (short) 172);
        attrMap.put("3LA", (short) 173);
        attrMap.put("3PO", (short) 174);
        attrMap.put("4TY", (short) 175);
        attrMap.put("4CS", (short) 176);
        attrMap.put("4AL", (short) 177);
        attrMap.put("4XT", (short) 178);
        attrMap.put("4SE", (short) 179);
        attrMap.put("4WT", (short) 180);
        attrMap.put("4TI", (short) 181);
        attrMap.put("4MI", (short) 182);
        attrMap.put("4NC", (short) 183);
        attrMap.put("4PT", (short) 184);
        attrMap.put("4RP", (short) 185);
        attrMap.put("4RD", (short) 186);
        attrMap.put("4LA", (short) 187);
        attrMap.put("4PO", (short) 188);
        attrMap.put("5TY", (short) 189);
        attrMap.put("5CS", (short) 190);
        attrMap.put("5AL", (short) 191);
        attrMap.put("5XT", (short) 192);
        attrMap.put("5SE", (short) 193);
        attrMap.put("5WT", (short) 194);
        attrMap.put("5TI", (short) 195);
        attrMap.put("5MI", (short) 196);
        attrMap.put("5NC", (short) 197);
        attrMap.put("5PT", (short) 198);
        attrMap.put("5RP", (short) 199);
        attrMap.put("5RD", (short) 200);
        attrMap.put("5LA", (short) 201);
        attrMap.put("5PO", (short) 202);
        attrMap.put("6TY", (short) 203);
        attrMap.put("6CS", (short) 204);
        attrMap.put("6AL", (short) 205);
        attrMap.put("6XT", (short) 206);
        attrMap.put("6SE", (short) 207);
        attrMap.put("6WT", (short) 208);
        attrMap.put("6TI", (short) 209);
        attrMap.put("6MI", (short) 210);
        attrMap.put("6NC", (short) 211);
        attrMap.put("6PT", (short) 212);
        attrMap.put("6RP", (short) 213);
        attrMap.put("6RD", (short) 214);
        attrMap.put("6LA", (short) 215);
        attrMap.put("6PO", (short) 216);
        attrMap.put("7TY", (short) 217);
        attrMap.put("7CS", (short) 218);
        attrMap.put("7AL", (short) 219);
        attrMap.put("7XT", (short) 220);
        attrMap.put("7SE", (short) 221);
        attrMap.put("7WT", (short) 222);
        attrMap.put("7TI", (short) 223);
        attrMap.put("7MI", (short) 224);
        attrMap.put("7NC", (short) 225);
        attrMap.put("7PT", (short) 226);
        attrMap.put("7RP", (short) 227);
        attrMap.put("7RD", (short) 228);
        attrMap.put("7LA", (short) 229);
        attrMap.put("7PO", (short) 230);
        attrMap.put("8TY", (short) 231);
        attrMap.put("8CS", (short) 232);
        attrMap.put("8AL", (short) 233);
        attrMap.put("8XT", (short) 234);
        attrMap.put("8SE", (short) 235);
        attrMap.put("8WT", (short) 236);
        attrMap.put("8TI", (short) 237);
        attrMap.put("8MI", (short) 238);
        attrMap.put("8NC", (short) 239);
        attrMap.put("8PT", (short) 240);
        attrMap.put("8RP", (short) 241);
        attrMap.put("8RD", (short) 242);
        attrMap.put("8LA", (short) 243);
        attrMap.put("8PO", (short) 244);
        attrMap.put("9TY", (short) 245);
        attrMap.put("9CS", (short) 246);
        attrMap.put("9AL", (short) 247);
        attrMap.put("9XT", (short) 248);
        attrMap.put("9SE", (short) 249);
        attrMap.put("9WT", (short) 250);
        attrMap.put("9TI", (short) 251);
        attrMap.put("9MI", (short) 252);
        attrMap.put("9NC", (short) 253);
        attrMap.put("9PT", (short) 254);
        attrMap.put("9RP", (short) 255);
        attrMap.put("9RD", (short) 256);
        attrMap.put("9LA", (short) 257);
        attrMap.put("9PO", (short) 258);
        attrMap.put("ATY", (short) 259);
        attrMap.put("ACS", (short) 260);
        attrMap.put("AAL", (short) 261);
        attrMap.put("AXT", (short) 262);
        attrMap.put("ASE", (short) 263);
        attrMap.put("AWT", (short) 264);
        attrMap.put("ATI", (short) 265);
        attrMap.put("AMI", (short) 266);
        attrMap.put("ANC", (short) 267);
        attrMap.put("APT", (short) 268);
        attrMap.put("ARP", (short) 269);
        attrMap.put("ARD", (short) 270);
        attrMap.put("ALA", (short) 271);
        attrMap.put("APO", (short) 272);
        attrMap.put("BTY", (short) 273);
        attrMap.put("BCS", (short) 274);
        attrMap.put("BAL", (short) 275);
        attrMap.put("BXT", (short) 276);
        attrMap.put("BSE", (short) 277);
        attrMap.put("BWT", (short) 278);
        attrMap.put("BTI", (short) 279);
        attrMap.put("BMI", (short) 280);
        attrMap.put("BNC", (short) 281);
        attrMap.put("BPT", (short) 282);
        attrMap.put("BRP", (short) 283);
        attrMap.put("BRD", (short) 284);
        attrMap.put("BLA", (short) 285);
        attrMap.put("BPO", (short) 286);
        attrMap.put("CTY", (short) 287);
        attrMap.put("CCS", (short) 288);
        attrMap.put("CAL", (short) 289);
        attrMap.put("CXT", (short) 290);
        attrMap.put("CSE", (short) 291);
        attrMap.put("CWT", (short) 292);
        attrMap.put("CTI", (short) 293);
        attrMap.put("CMI", (short) 294);
        attrMap.put("CNC", (short) 295);
        attrMap.put("CPT", (short) 296);
        attrMap.put("CRP", (short) 297);
        attrMap.put("CRD", (short) 298);
        attrMap.put("CLA", (short) 299);
        attrMap.put("CPO", (short) 300);
        attrMap.put("RPO", (short) 301);
        attrMap.put("NPO", (short) 302);
        attrMap.put("RAL", (short) 303);
        attrMap.put("NAL", (short) 304);
        attrMap.put("RSE", (short) 305);
        attrMap.put("RLO", (short) 306);
        attrMap.put("LT1", (short) 307);
        attrMap.put("LT2", (short) 308);
        attrMap.put("RPT", (short) 309);
        attrMap.put("NPT", (short) 310);
        attrMap.put("RWT", (short) 311);
        attrMap.put("RTI", (short) 312);
        attrMap.put("NWT", (short) 313);
        attrMap.put("NTI", (short) 314);
        attrMap.put("RMI", (short) 315);
        attrMap.put("NMI", (short) 316);
        attrMap.put("RNC", (short) 317);
        attrMap.put("NNC", (short) 318);
        attrMap.put("RRP", (short) 319);
        attrMap.put("NRP", (short) 320);
        attrMap.put("RRD", (short) 321);
        attrMap.put("NRD", (short) 322);
        attrMap.put("RLA", (short) 323);
        attrMap.put("NLA", (short) 324);
        attrMap.put("XUL", (short) 325);
        attrMap.put("BCR", (short) 326);
        attrMap.put("JOG", (short) 327);
        attrMap.put("CPL", (short) 328);
        attrMap.put("PTD", (short) 329);
        attrMap.put("MCT", (short) 330);
        attrMap.put("DS3", (short) 331);
        attrMap.put("LIQ", (short) 332);
        attrMap.put("XOF", (short) 333);
        attrMap.put("XOD", (short) 334);
    }


    /**
     * Passes setup-table requests to the data server only for clients holding privilege 0.
     */
    public int processRequest(RemoteClientId clientId, int dbCode, DatabaseMethod method, Key key, Data data, boolean retKey) {
        // Any database other than 7 is refused with -7, the same status returned when the
        // privilege check fails.
        if (dbCode == 7) {
            if (securityServer.hasPrivilege(clientId, 0L)) {
                // The data server's status is returned unchanged for permitted requests.
                int status = dataServer.processRequest(clientId, dbCode, method, key, data, retKey);
                if (0 == status && ((SetupKey) key).getId() == 21) {

                }
                return status;
            }
            return -7;
        }
        return -7;
    }

    /**
     * Runs the same pruning as a change to setup 21, but it reads retention from the database and
     * deletes only when the event's time matches the computed cutoff exactly.
     */
    @Override
    public void retrieved(RetrievalTimeEvent pEvent) {
        long timeInMillis;
        long nextTime;

        long midTime;
        long setupTimeInMS = 0;

        Calendar cal = Calendar.getInstance();

        timeInMillis = cal.getTimeInMillis();
        midTime = timeInMillis -
                ((cal.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000) +
                        (cal.get(Calendar.MINUTE) * 60 * 1000) + (cal.get(Calendar.SECOND) * 1000) + (cal.get(Calendar.MILLISECOND)));
        // The retrieval time from the event must equal nextTime to the millisecond, or no rows are
        // deleted.
        long oldLogTime = pEvent.getRetrievalTime();

        SetupKey sKey = new SetupKey();
        SetupData sData = new SetupData();
        int retention = 0;

        // Both setup reads reuse one SetupData. If the read of entry 21 fails, retention stays 0,
        // which skips pruning.
        sKey.setId(5);
        if (0 == dataServer.processRequest(clientId, 7, DatabaseMethod.GET, sKey, sData, false)) {
            setupTimeInMS = sData.getL();
            setupTimeInMS *= 60 * 1000;
        }

        sKey.setId(21);
        if (0 == dataServer.processRequest(clientId, 7, DatabaseMethod.GET, sKey, sData, false)) {
            retention = sData.getInt();
        }

        // As in the event path: with a 120-minute offset at 10:00, nextTime is tomorrow's 02:00.
        if (timeInMillis < (midTime + setupTimeInMS)) {
            nextTime = midTime + setupTimeInMS;
        } else {
            nextTime = midTime + setupTimeInMS + (24 * 3600 * 1000);
        }

        // Retention 0 and -1 both leave the table untouched.
        if (-1 != retention && 0 != retention) {
            SessionId sess = dataServer.openSession(clientId, 14);
            // go to first entry
            ActivityKey aKey = new ActivityKey();
            ActivityData aData = new ActivityData();

            int status = dataServer.processRequest(sess, 14, DatabaseMethod.FIRST, aKey, aData, false);

            long logEntryTimeInMS = aKey.getTime();

            // nextTime == oldLogTime cannot change inside the loop, so it only decides whether any
            // deletion happens. Here the comparison is <=, so a row exactly at the cutoff is also
            // removed.
            while ((status == 0) && (nextTime == oldLogTime) && ((logEntryTimeInMS <= (nextTime - (24 * 3600 * 1000)) - (long) retention * (24 * 3600 * 1000)))) {
                dataServer.processRequest(clientId, 14, DatabaseMethod.DELETE, aKey, aData, false);
                // Advances the session cursor with NEXT after each delete. The event path uses
                // GET_NEXT instead.
                status = dataServer.processRequest(sess, 14, DatabaseMethod.NEXT, aKey, aData, false);
                logEntryTimeInMS = aKey.getTime();
            }

            dataServer.closeSession(sess);
        }

    }
}
