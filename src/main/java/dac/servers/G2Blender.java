/*
 * Keeps a local shadow copy of one blender's state in step with the device and with its database
 * record, and carries outgoing changes to the device. A dedicated thread (run) probes the blender
 * according to its stored state. While the blender is on line, the thread walks the chip's command
 * list through executeCommand, feeds each reply into the ShadowBlender, and posts the fields that
 * changed. Between commands it drains a queue of pending writes that the send and set methods
 * build. Totals are compared with stored values to detect turnover or clearing and are logged as
 * tags, and cycle records are written when cycle logging is on. Shared state is guarded by locking
 * bData, the queue and the listener list, and queued writes wait until the first full parameter
 * read has set canSend.
 */
package dac.servers;

import com.maguire.gg.common.DeviceState;
import com.maguire.gg.common.DeviceType;
import com.maguire.gg.common.MaterialType;
import com.maguire.gg.common.XCMode;

import dac.data.ActionKey;
import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.ChipVersion;
import dac.data.CycleByCycle;
import dac.data.Data;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.ECStatus;
import dac.data.GenericData;
import dac.data.Key;
import dac.data.ResponseData;
import dac.data.ResponseKey;
import dac.data.ShadowBlender;
import dac.data.TypeSettingResponseKey;
import dac.data.TypeSettingXTResponseKey;
import dac.data.WSBRecipeData;
import dac.data.WSBRecipeKey;
import dac.remote.RemoteClientId;
import dac.util.MutableByte;
import dac.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class G2Blender implements DatabaseActionListener, Runnable {

    /**
     * How long, in milliseconds (30 seconds), setTypesAndSettings keeps ignoring a difference
     * between the requested and the reported recipe number after a download before it stops
     * ignoring it.
     */
    private static final int IGNORE_DIFF_TIMEOUT = 30000;

    /**
     * Per-hopper outcome codes used by initTotals and setTotals when they compare new totals with
     * stored ones. CLEAR marks a total that dropped. NOT_CLEAR marks one that rose or stayed equal
     * above zero. NO_CHANGE marks one that stayed at zero.
     */
    private static final int CLEAR = 1;
    private static final int NOT_CLEAR = 2;
    private static final int NO_CHANGE = 3;
    /**
     * Return codes of executeCommand and setTotals; SUCCESS is also stored as the result of a
     * finished queue item. COMM_FAIL makes the polling passes stop early.
     */
    private static final int COMM_FAIL = -1;
    private static final int SUCCESS = 0;

    /**
     * Number of consecutive failed checks in probeOnLine before the blender is marked off line.
     */
    private static final int OFFLINE_FAIL_THRESHOLD = 3;

    /**
     * The shadow of the device's live values, created from the blender id in the constructor and
     * handed out by getShadowBlender and in database action 123.
     */
    private final ShadowBlender sb;

    private final DataServer dataServer;
    private final DeviceManager deviceManager;
    private final Dongle dongle;

    /**
     * The database record for this blender; bData is also the lock object for its address, port,
     * state and material fields.
     */
    private final BlenderKey bKey;
    private final BlenderData bData;
    private final RemoteClientId clientId;

    /**
     * Command numbers for the chip version, filled lazily by getCommandList and null until the
     * first polling pass.
     */
    private List<Short> commands;
    /**
     * Chip version string read from the device, set by run when starting on line or by
     * getCommandList; it decides which commands and parameters are used.
     */
    private String version;

    /**
     * Pending writes to the device, appended by addQueueItem and consumed oldest first by
     * executeNextQueueItem, both under the lock on this list.
     */
    private final List<ResponseKey> queue;

    /**
     * Start time of the last pass in which the hourly commands 49 and 85 were eligible. It starts
     * at 0, so the first pass runs them.
     */
    private long lastHour;

    /**
     * When the last recipe download or recipe-number change began; 0 means no download is being
     * timed for the ignore-difference window.
     */
    private long downloadStartTime;

    /**
     * When the remote keypad lock was last re-sent successfully by checkRemoteAccess.
     */
    private long keypadCheckTime;

    /**
     * Earliest time the next full parameter read (command 22) may run. -1 makes the first pass
     * read at once, and probeOnLine resets it to -1 when the blender drops off line.
     */
    private long allParamsPollTime = -1;

    /**
     * Consecutive failed liveness checks in probeOnLine; any successful check resets it to 0, and
     * so does reaching the threshold.
     */
    private int offlineFailCount = 0;

    /**
     * Becomes true once readAllParams has run, whatever its outcome; until then executeQueueItems
     * leaves queued writes waiting.
     */
    private boolean canSend = false;

    /**
     * Builds the shadow for the blender id, copies the device type, and seeds the twelve hopper
     * totals from log tag 1 of the stored record. It then registers for database actions so that
     * edits made elsewhere reach this object.
     */
    G2Blender(DataServer dataServer,
              DeviceManager deviceManager,
              BlenderKey key,
              BlenderData data,
              RemoteClientId clientId,
              Dongle dongle) {

        this.dataServer = dataServer;
        this.deviceManager = deviceManager;
        this.dongle = dongle;

        this.clientId = clientId;
        this.bKey = key;
        this.bData = data;
        this.sb = new ShadowBlender(bKey.getId());
        this.sb.setDeviceType(this.bData.getDeviceType());
        queue = new ArrayList<ResponseKey>();
        // Twelve hoppers, indices 0 to 11; initializeTags writes these same totals back into log
        // tag 1.
        for (int i = 0; i < 12; ++i)
            this.sb.setTotal(i, this.bData.getLogTagTotal(1, i));

        this.dataServer.addDatabaseActionListener(this);
    }

    /**
     * Observers told of every newly queued write; access is guarded by locking the list itself.
     */
    private final List<Listener> listeners = new ArrayList<Listener>();

    public void addBlenderListener(Listener listener) {
        synchronized(listeners) {
            listeners.add(listener);
        }
    }

    public void removeBlenderListener(Listener listener) {
        synchronized(listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * A new socket is created on every call. Address and port are read together under the bData
     * lock, so a concurrent address change cannot pair the old port with the new address.
     */
    private G2Socket getSocket() {
        synchronized(bData) {
            return new G2Socket(bData.getIAddress(), bData.getPort());
        }
    }

    /**
     * Returns false without contacting the device when the chip version does not implement command
     * 24; otherwise returns the device's answer.
     */
    boolean clearTotals() {
        if (!ChipVersion.isCommandImplemented(24, version)) {
            return false;
        }
        Device device = deviceManager.getDevice(1);
        return device.clearTotals(bKey.getId(), getSocket());
    }

    @Override
    public void dbAction(DatabaseActionEvent event) {
        databaseActionPerformed(event.getDatabaseAction());
    }

    /**
     * Reacts only to writes, updates, adds and actions. Database code 0 carries blender records,
     * and only the cycle log day is copied in from them; probeOnLine uses that value to choose
     * between fillShadowBlender and fillShadowBlenderLog. Database code 123 carries ShadowBlender
     * updates.
     */
    private void databaseActionPerformed(DatabaseAction action) {
        if (action.getMethod() != DatabaseMethod.WRITE
         && action.getMethod() != DatabaseMethod.UPDATE
         && action.getMethod() != DatabaseMethod.ADD
         && action.getMethod() != DatabaseMethod.ACTION) {
            return;
        }
        if (action.getDatabaseCode() == 0) {
            BlenderKey blenderKey = (BlenderKey)action.getKey();
            // Actions for every blender reach this listener, so those for other ids are dropped
            // here.
            if (blenderKey.getId() != this.bKey.getId())
                return;
            BlenderData blenderData = (BlenderData)action.getData();
            short cycleLogDay = blenderData.getCycleLogDay();
            if (cycleLogDay != this.bData.getCycleLogDay()) {
                synchronized(this.bData) { this.bData.setCycleLogDay(cycleLogDay); }
            }
        } else if (action.getDatabaseCode() == 123) {
            ShadowBlender shadow = (ShadowBlender)action.getData();
            if (shadow.getId() != this.sb.getId())
                return;
            // Each updated field packs the field number in the low 16 bits and a data value in the
            // high 16 bits; for example, 0x00020001 decodes to field 1 with data 2. Only field 1
            // or 2 with nonzero data triggers the copy, and the loop stops at the first match.
            int count = shadow.getUpdatedFieldCount();
            boolean matChanged = false;
            for (int i = 0; i < count; ++i) {
                int fieldInt = shadow.getUpdatedField(i);
                int field = (fieldInt & 0xFFFF);
                int data = (fieldInt >>> 16) & 0xFFFF;
                if ((field == 2 || field == 1) && data != 0) {
                    synchronized(this.bData) {
                        // copies every hopper, not only the one that changed
                        for (int hopper = 0; hopper < shadow.getSoftwareType(); ++hopper) {
                            // The values come from this object's own shadow, while the hopper
                            // count comes from the incoming shadow's software type.
                            this.bData.setMatType(this.sb.getHopperType(hopper), hopper);
                            this.bData.setMatSetting(this.sb.getHopperSetting(hopper), hopper);
                        }
                    }
                    matChanged = true;
                    break;
                }
            }
            // After a material change the recipe's material codes are reloaded, and the record is
            // written once so the copied types, settings and any new codes are saved together.
            if (matChanged) {
                refreshMatCodesFromRecipe();
                updateDB();
            }
        }
    }

    /**
     * Appends under the queue lock, then notifies listeners with the live queue list rather than a
     * copy. Notification happens after the queue lock is released.
     */
    private void addQueueItem(ResponseKey key) {
        synchronized(queue) {
            queue.add(key);
        }
        synchronized(listeners) {
            for (Listener listener : listeners)
                listener.update(bKey.getId(),queue);
        }
    }

    /**
     * Drains the queue one item at a time while canSend holds, pausing for the per-device delay
     * between items but not after the last one. An interrupt during the pause restores the
     * interrupt flag and stops draining, and the remaining items stay queued for the next pass.
     */
    private void executeQueueItems() {
        while (canSend && !queue.isEmpty()) {
            executeNextQueueItem();
            if (!queue.isEmpty()) {
                if (MlanServer.GetMlanDelay(sb.getDeviceType()) > 0) {
                    try {
                        Thread.sleep(MlanServer.GetMlanDelay(sb.getDeviceType()));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sends the oldest queued write to the device and records the outcome as SUCCESS or 1. The
     * caller must make sure the queue is not empty, because remove(0) runs before the try. The
     * queue lock is held for the whole exchange, so callers of addQueueItem wait until the device
     * answers. Whatever happens, the finally block reports recipe outcomes and posts the result as
     * database action 380.
     */
    private void executeNextQueueItem() {

        synchronized (queue) {

            Device device = deviceManager.getDevice(1);
            short id = bKey.getId();
            ResponseKey key = queue.remove(0);
            ResponseData data = new ResponseData();

            try {

                switch (key.getField()) {

                // Field 1 is a plain recipe download. On acknowledgement the settings are read
                // back to confirm what the device applied; on failure the shadow's previous recipe
                // number is restored.
                case 1: {
                        TypeSettingResponseKey types = (TypeSettingResponseKey) key;

                        if (device.setSettings(id, types.getTypes(),
                                               types.getSettings(),
                                               sb.getRecipeNum(),
                                               types.getOperatorNum(),
                                               types.getWorkOrderNum(),
                                               getSocket())) {
                            sb.clearFlag(15);
                            confirmSettingsAfterAck(device, id);
                            data.setResult(SUCCESS);
                            break;

                        } else {
                            G2Server.err.println(getMsg("Blender") + id + ": "
                                                 + getMsg("Failed to send recipe")
                                                 + " " + sb.getRecipeNum());
                            sb.restoreRecipeNum();
                            data.setResult(1);
                            break;
                        }
                    }

                // Field 3 sends throughput in whole units. In the yield modes the stored value
                // becomes thruput × CPL ÷ (3600 × average PTR); for example, 7200 with CPL 10 and
                // average PTR 20 gives 72000 ÷ 72000 = 1. Other modes send the value directly,
                // divided by ten and rounded for system type 9, so 1234 becomes 123.
                case 3: {
                        long ratePerHour = 0;
                        long thruputRaw = sb.getThruput();
                        XCMode xcModeRaw = sb.getXCModeRaw();
                        if (xcModeRaw == XCMode.YIELD_X || xcModeRaw == XCMode.YIELD_T) {
                            int averagePTR= sb.getAvgPTR();
                            // A zero average PTR would divide by zero. The send is abandoned
                            // instead: the old throughput is restored and the break leaves the
                            // switch without contacting the device.
                            if (averagePTR == 0) {
                                G2Server.err.println(getMsg("Blender") + id + ": "
                                                     + getMsg("Failed to send thruput."));
                                sb.restoreThruput();
                                data.setResult(1);
                                break;
                            }
                            int cpl = sb.getCPL();
                            ratePerHour = Math.round(thruputRaw
                                                     * cpl / (3600.0 * averagePTR));
                        } else {
                            ratePerHour = thruputRaw;
                            if (sb.getSysType() == 9) {
                                ratePerHour = Math.round(ratePerHour / 10.0);
                            }
                        }
                        if (device.setThruput(id, ratePerHour, getSocket())) {
                            sb.clearFlag(9);
                            data.setResult(SUCCESS);
                        } else {
                            G2Server.err.println(getMsg("Blender") + id + ": "
                                                 + getMsg("Failed to send thruput."));
                            sb.restoreThruput();
                            data.setResult(1);
                        }
                        break;
                    }

                // Field 4 sends the backed-up line speed; restorePTR runs after either outcome.
                case 4: {
                        if (device.setDownStreamRate(id,
                                                     sb.getPTRBackup(),
                                                     getSocket())) {
                            data.setResult(SUCCESS);
                        } else {
                            G2Server.err.println(getMsg("Blender") + id
                                    + ":  " + getMsg("Failed to send line speed."));
                            data.setResult(1);
                        }
                        sb.restorePTR();
                        break;
                    }

                // Field 5 sends the downstream voltage held in the shadow; restoreTCV runs after
                // either outcome.
                case 5: {
                        if (device.setDownStreamVoltage(id,
                                                        sb.getTCV(),
                                                        getSocket())) {
                            data.setResult(SUCCESS);
                        } else {
                            G2Server.err.println(getMsg("Blender") + id
                                    + ":  " + getMsg("Failed to send downstream voltage."));
                            data.setResult(1);
                        }
                        sb.restoreTCV();
                        break;
                    }

                // Field 6 sends one named parameter, but only if that name is flagged as pending.
                // When the chip lacks command 68, or the version is unknown, no device call is
                // made, yet the flag is cleared and SUCCESS is recorded. A failed send restores
                // the old value, and the inner break exits the switch with the flag still set.
                case 6: {
                        String name = key.getParameter();
                        if (sb.getPNameFlag(name)) {
                            if (version != null && ChipVersion.isCommandImplemented(68, version)) {
                                int value = sb.getPValue(name);
                                if (!device.setParameter(id, name, value, getSocket())) {
                                    G2Server.err.println(getMsg("Blender") + id + ": "
                                                         + getMsg("Failed to send parameter") + " " + name);
                                    sb.restorePValue(name);
                                    data.setResult(1);
                                    break;
                                }
                            }
                            sb.resetPNameFlag(name);
                            // Field 11 is added to the updated fields, so the next post of the
                            // shadow carries the parameter change.
                            sb.addUpdatedField(11);
                            data.setResult(SUCCESS);
                        }
                        break;
                    }

                // Field 7 sends a recipe together with extra named parameters, and each non-blank
                // name is sent first. The break inside the loop only ends the loop; the result of
                // 1 it leaves behind is what skips the recipe send below. Names that were sent
                // successfully are also stored in the shadow.
                case 7: {
                        TypeSettingXTResponseKey setkey = (TypeSettingXTResponseKey) key;
                        if (version != null && ChipVersion.isCommandImplemented(68, version)) {
                            int[] xtVals = setkey.getXTSettings();
                            String[] xtNames = setkey.getXTParameterNames();
                            for (int i = 0; i < xtNames.length; i++) {
                                if (!xtNames[i].trim().equals("")) {
                                    if (!device.setParameter(id, xtNames[i], xtVals[i], getSocket())) {
                                        G2Server.err.println(getMsg("Blender") + id + ": "
                                                             + getMsg("Failed to send parameter") + " " + xtNames[i]);
                                        data.setResult(1);
                                        break;
                                    }
                                    sb.setPValue(xtNames[i], xtVals[i]);
                                }
                            }
                        }
                        // The recipe is sent only when no parameter failed, with the same
                        // confirm-or-restore handling as field 1.
                        if (data.getResult() != 1) {
                            if (device.setSettings(id, setkey.getTypes(), setkey.getSettings(),
                                                   sb.getRecipeNum(), setkey.getOperatorNum(),
                                                   setkey.getWorkOrderNum(), getSocket())) {
                                sb.clearFlag(15);
                                confirmSettingsAfterAck(device, id);
                                data.setResult(SUCCESS);
                            } else {
                                G2Server.err.println(getMsg("Blender") + id + ": "
                                                     + getMsg("Failed to send recipe")
                                                     + " " + sb.getRecipeNum());
                                sb.restoreRecipeNum();
                                data.setResult(1);
                            }
                        }
                        break;
                    }

                // Field 8 sends the backed-up yield, and the shadow's yield is restored after
                // either outcome.
                case 8: {
                        if (device.setYield(id,
                                            sb.getYieldBackup(),
                                            getSocket())) {
                            data.setResult(SUCCESS);
                        } else {
                            G2Server.err.println(getMsg("Blender") + ":" + id + ": Failed to send yield");
                            data.setResult(1);
                        }
                        sb.restoreYield();
                        break;
                    }

                // Field 9 resends all hopper types and settings when flag 1 marks them as changed.
                // The types are copied so that forcing index 11 to ADDITIVE leaves the shadow's
                // own array alone. Operator and work order are passed as -1.
                case 9: {
                        if (sb.getChangeFlag(1)) {
                            MaterialType[] originalTypes = sb.getHopperTypes();
                            MaterialType[] types = Arrays.copyOf(originalTypes, originalTypes.length);
                            types[11] = MaterialType.ADDITIVE;
                            if (device.setSettings(id, types, sb.getHopperSettings(),
                                                   sb.getRecipeNum(), -1, -1, getSocket())) {
                                sb.clearFlag(1);
                                data.setResult(SUCCESS);
                            } else {
                                sb.restoreHopperSettings();
                                data.setResult(1);
                            }
                        }
                        break;
                    }

                // Field 10 sends throughput in hundredths. In the yield modes the ratio thruput ×
                // CPL ÷ (36000 × average PTR) is truncated to three decimals; for example, a ratio
                // of 0.12345 becomes (long) 123.45 = 123 and then 0.123. Other modes send the
                // stored value unchanged, with no system type 9 scaling.
                case 10: {
                        double ratePerHour = 0;
                        double thruputRaw = sb.getThruput();
                        XCMode xcModeRaw = sb.getXCModeRaw();
                        if (xcModeRaw == XCMode.YIELD_X || xcModeRaw == XCMode.YIELD_T) {
                            int averagePTR = sb.getAvgPTR();
                            if (averagePTR == 0) {
                                G2Server.err.println(getMsg("Blender") + id + ": "
                                                     + getMsg("Failed to send thruput."));
                                sb.restoreThruput();
                                data.setResult(1);
                                break;
                            }
                            int cpl = sb.getCPL();
                            double ratioValue = (thruputRaw * cpl)
                                                / (36000.0 * averagePTR);
                            ratePerHour = (long) (ratioValue * 1000.0) / 1000.0;
                        } else {
                            ratePerHour = thruputRaw;
                        }
                        if (device.setThruputHundreths(id, ratePerHour, getSocket())) {
                            sb.clearFlag(9);
                            data.setResult(SUCCESS);
                        } else {
                            G2Server.err.println(getMsg("Blender") + id + ": "
                                                 + getMsg("Failed to send thruput."));
                            sb.restoreThruput();
                            data.setResult(1);
                        }
                        break;
                    }

                } // end switch
            } catch (RuntimeException e) {
                // Any runtime error in a handler counts as a failed item, and the same message is
                // printed whatever the field was.
                G2Server.err.println(getMsg("Blender") + id + ": " + getMsg("Failed to send recipe"));
                e.printStackTrace(G2Server.debug);
                data.setResult(1);
            } finally {

                // Only recipe downloads are reported to the activity logger. An error in that
                // logging goes to the debug stream and does not stop the result from being posted.
                if (isRecipeDownload(key)) {
                    try {
                        logRecipeOutcome(key, id, data.getResult() == SUCCESS);
                    } catch (RuntimeException e) {
                        G2Server.debug.println("(G2Blender:logRecipeOutcome)");
                        e.printStackTrace(G2Server.debug);
                    }
                }

                // Posting is wrapped on its own, so an error here is logged rather than thrown out
                // of the queue drain.
                try {
                    this.dataServer.postDatabaseAction(new DatabaseAction(380,
                                                                          DatabaseMethod.ACTION,
                                                                          key,
                                                                          data));
                } catch (RuntimeException e) {
                    G2Server.err.println("(G2Blender:executeNextQueueItem) failed to post download result");
                    e.printStackTrace(G2Server.debug);
                }
            }
        } // end synchronized
    }

    /**
     * Field 1 and 7 keys of the type-setting key classes count as recipe downloads; the instanceof
     * test also guarantees the cast in logRecipeOutcome.
     */
    private static boolean isRecipeDownload(ResponseKey key) {
        return (key instanceof TypeSettingResponseKey)
            && (key.getField() == 1 || key.getField() == 7);
    }

    /**
     * Reads the settings back after a download. When the read succeeds it applies them to the
     * shadow through setTypesAndSettings and copies all twelve hopper types and settings into
     * bData. A failed or null read, or any runtime error, is only written to the debug stream, and
     * the download result is not changed.
     */
    private void confirmSettingsAfterAck(Device device, short blenderId) {
        try {
            GetSettings settings = device.getSettings(blenderId, getSocket());
            if (settings == null || !settings.result) {
                G2Server.debug.println("(G2Blender:confirmSettingsAfterAck) blender "
                        + blenderId + " Get Settings after recipe download failed");
                return;
            }
            setTypesAndSettings(settings);
            synchronized(this.bData) {
                for (int h = 0; h < 12; ++h) {
                    this.bData.setMatType(settings.types[h], h);
                    this.bData.setMatSetting(settings.settings[h], h);
                }
            }
        } catch (RuntimeException e) {
            G2Server.debug.println("(G2Blender:confirmSettingsAfterAck)");
            e.printStackTrace(G2Server.debug);
        }
    }

    /**
     * Does nothing when no activity logger is available. On success it records what was sent,
     * including the extra parameter names and values for the XT key, plus the change flags stamped
     * by stampDownload. On failure it records the attempted recipe number.
     */
    private void logRecipeOutcome(ResponseKey key, short blenderId, boolean success) {
        TypeSettingResponseKey tsKey = (TypeSettingResponseKey) key;
        ActivityLogger activityLogger = MlanDac.getActivityLogger();
        if (activityLogger == null) {
            return;
        }
        if (success) {
            String[] xtNames = null;
            int[] xtSettings = null;
            if (tsKey instanceof TypeSettingXTResponseKey) {
                TypeSettingXTResponseKey xtKey = (TypeSettingXTResponseKey) tsKey;
                xtNames = xtKey.getXTParameterNames();
                xtSettings = xtKey.getXTSettings();
            }
            activityLogger.logRecipeDownload(tsKey.getRequestClient(), blenderId,
                                             tsKey.getTypes(), tsKey.getSettings(),
                                             xtNames, xtSettings,
                                             tsKey.getTypeChangeFlags(),
                                             tsKey.getSettingChangeFlags(),
                                             tsKey.getXtChangeFlags());
        } else {
            activityLogger.logDownloadFailed(tsKey.getRequestClient(), blenderId,
                                             tsKey.getAttemptedRecipe());
        }
    }

    // A successful full parameter read is repeated after a day; a failed one is retried after
    // 10 minutes, falling back to reading the known parameters one by one
    private void readAllParams(short blenderId, Device device) {
        // On success the shadow's parameter list is replaced wholesale by the names and values the
        // device returned, in the order they were returned.
        GetParams params = device.getAllParams(blenderId, getSocket());
        if (params.result) {
            bData.setSoftwareType(sb.getSoftwareType());
            sb.clearParameters();
            for (int i = 0; i < params.names.size(); i++) {
                String name = params.names.get(i);
                sb.addPName(name);
                sb.setPValue(name, params.values.get(i).intValue());
            }
            // 24 × 60 × 60 × 1000 is 86,400,000 milliseconds, which fits in an int.
            allParamsPollTime = System.currentTimeMillis() + 24 * 60 * 60 * 1000; //Check again tomorrow
        } else {//doGetAllParameters was not successful
            G2Server.err.println("[" + Thread.currentThread().getName() + "] GetAllParameters failed!");
            allParamsPollTime = System.currentTimeMillis() + 10 * 60 * 1000; //Check again in 10 minutes
            G2Server.err.println("Getting Parameters again at " + new Date(allParamsPollTime));
            // The fallback rebuilds the list from names known to the chip version. XCV, FUL and
            // CPL need command 69. TCV and LTP also need a device type other than MGF. XOF needs a
            // device for which isLIW is true and command 521.
            sb.clearParameters();
            boolean xcvImplemented = ChipVersion.isCommandImplemented(69, version);
            if (xcvImplemented) {
                sb.addPName("XCV");
            }
            if (bData.getDeviceType() != DeviceType.MGF && xcvImplemented) {
                sb.addPName("TCV");
            }
            if (xcvImplemented) {
                sb.addPName("FUL");
            }
            if (bData.getDeviceType().isLIW() && ChipVersion.isCommandImplemented(512 + 9, version)) {
                sb.addPName("XOF");
            }
            if (xcvImplemented) {
                sb.addPName("CPL");
            }
            if (bData.getDeviceType() != DeviceType.MGF && xcvImplemented) {
                sb.addPName("LTP");
            }
            // With software type 4 only CXT and AXT are read. Otherwise twelve names are built by
            // formatting the index in upper-case hexadecimal: 1 to 9 give 1XT to 9XT, and 10, 11
            // and 12 give AXT, BXT and CXT. Each value is read from the device one at a time.
            if (sb.getSoftwareType() == 4) {
                int cxt = device.getParameter(blenderId, "CXT", getSocket());
                sb.addPName("CXT");
                sb.setPValue("CXT", cxt);
                int axt = device.getParameter(blenderId, "AXT", getSocket());
                sb.addPName("AXT");
                sb.setPValue("AXT", axt);
            } else {
                for (int i = 1; i <= 12; i++) {
                    String xt = String.format("%XXT", i);
                    int xtVal = device.getParameter(blenderId, xt, getSocket());
                    sb.addPName(xt);
                    sb.setPValue(xt, xtVal);
                }
            }
        }
        // Set on both paths, so queued writes may start after the first attempt even when the full
        // read failed.
        canSend = true;
    }

    /**
     * Used once at start-up in place of Get Cycles, to find out whether the totals dropped while
     * this object was not polling. Returns whether the settings and totals reads succeeded. The
     * shadow's totals are replaced only when both reads succeed and no early return is taken.
     */
    private boolean initTotals(short blenderId, Device device) {
        GetSettings settings = device.getSettings(blenderId, getSocket());
        boolean goodResponse = settings.result;
        if (goodResponse) {
            setTypesAndSettings(settings);
            BlenderTotals totals = new BlenderTotals();
            goodResponse = device.getTotals(blenderId, getSocket(), totals);
            if (goodResponse) {
                long time = System.currentTimeMillis();
                // Chips implementing command 515 report overflow and cleared flags themselves. For
                // each overflowed hopper the logged value is the reported total plus 4294967295
                // for system type 2, or plus ten times that otherwise; for example, 500 under
                // system type 2 logs 4294967795. Hoppers that did not overflow stay 0 in that
                // array.
                if (ChipVersion.isCommandImplemented(512 + 3, version)) {
                    if (totals.flags > 0) {
                        long[] trmg = new long[12];
                        boolean turnover = false;
                        for (int i = 0; i < 12; i++) {
                            if (totals.hasTotalOverflowed(i + 1)) {
                                turnover = true;
                                trmg[i] = settings.getSystemType() == 2 ?
                                        4294967295L + totals.totals[i] : 10 * 4294967295L + totals.totals[i];
                            }
                        }
                        if (turnover) {
                            G2Server.out.println("Blender " + blenderId + " has turnoverFound active");
                            logAllTag(time, trmg, totals.totals);
                        }
                        if (totals.isCleared()) {
                            G2Server.out.println("Blender " + blenderId + " result was Cleared");
                            logAllTag(time, totals.totals, totals.totals);
                        }
                    }
                } else {
                    // Older chips give no flags, so clearing is inferred by comparing stored and
                    // reported totals. matCount first counts hoppers that are OFF or have no
                    // material code, then becomes the number of active hoppers.
                    long prevTotal = 0;
                    int matCount = 0;
                    for (int i = 0; i < 12; i++) {
                        if (settings.types[i] != MaterialType.OFF && bData.hasMatCode(i)) {
                            prevTotal += totals.totals[i];
                        } else {
                            matCount++;
                        }
                    }
                    matCount = 12 - matCount;
                    if (prevTotal == 0) { // nothing to compare when all active totals are 0
                        return true;
                    }

                    // The comparison runs over all twelve hoppers. A reported total below the
                    // stored one is CLEAR and counted as a turnover. One above it is NOT_CLEAR.
                    // Both zero is NO_CHANGE. Equal and above zero is NOT_CLEAR.
                    int turnovers = 0;
                    int notCleared = 0;
                    int noChange = 0;
                    int[] resultCodes = new int[12];

                    for (int i = 0; i < 12; i++) {
                        long checkT = sb.getTotal(i);
                        if (checkT < totals.totals[i]) {
                            notCleared++;
                            resultCodes[i] = NOT_CLEAR;
                        } else if (totals.totals[i] < checkT) {
                            resultCodes[i] = CLEAR;
                            turnovers++;
                        } else if (totals.totals[i] == 0 && checkT == 0) {
                            resultCodes[i] = NO_CHANGE;
                            noChange++;
                        } else if (checkT > 0 && totals.totals[i] == checkT) { // can't prove clear if no change in total and is greater than 0
                            notCleared++;
                            resultCodes[i] = NOT_CLEAR;
                        }
                    }
                    if (matCount == (notCleared + noChange)) { // no total dropped
                        return true;
                    } else if (matCount > 0 && matCount == turnovers) {
                        logAllTag(time, totals.totals, totals.totals); // all totals cleared
                    } else {
                        // With a mixed outcome, dropped hoppers are logged with the wrap offset
                        // added and the others with their reported total. For example, with three
                        // active hoppers, stored 100, 200, 300 and reported 10, 250, 300: the
                        // first is CLEAR and is logged as offset plus 10, while the others log 250
                        // and 300.
                        long[] trmg = new long[12];
                        for (int i = 0; i < 12; i++) {
                            if (resultCodes[i] == CLEAR) {
                                trmg[i] = (settings.getSystemType() == 2 ?
                                        4294967295L : 10 * 4294967295L) + totals.totals[i];
                            } else {
                                trmg[i] = totals.totals[i];
                            }
                        }
                        logAllTag(time, trmg, totals.totals);
                    }
                }
                // Reached on every path that did not return early, so the shadow now holds the
                // reported totals.
                sb.setTotals(totals.totals);
            }
        }
        return goodResponse;
    }

    /**
     * Runs one polling command against the device and copies the reply into the shadow. Commands
     * not listed here, and cases that never set goodResponse, count as successful. A failed read
     * counts as a communication failure only if a follow-up ping2 also fails; otherwise the pass
     * goes on.
     */
    private int executeCommand(int command) {

        long time = System.currentTimeMillis();
        boolean goodResponse = true;
        Device device = deviceManager.getDevice(1);
        short id = bKey.getId();

        switch (command) {

        case 22: // doGetAllParameters
                 // The full parameter read runs no more often than readAllParams schedules through
                 // allParamsPollTime.
                 if (time >= allParamsPollTime) {
                     readAllParams(id, device);
                 }
                 break;


        case 29 /* doGetThru */:
            // Skipped while flag 9 is set; queue fields 3 and 10 clear that flag on success, so a
            // reading cannot overwrite a value still waiting to be sent.
            if (!sb.getChangeFlag(9)) {
                MutableByte ecStatus = new MutableByte();
                long thruputRaw = device.getThruput(id, ecStatus, getSocket());
                goodResponse = (thruputRaw != -1L);
                if (goodResponse) {
                    // The status that came with this reply is stored first, so the high-resolution
                    // check below sees it.
                    sb.setECStatus(ecStatus.value);
                    long ratePerHour = thruputRaw;
                    XCMode xcModeRaw = sb.getXCModeRaw();
                    // The inverse of the field 3 conversion: thruput × average PTR × 3600 ÷ CPL,
                    // or × 360 when the EC status reports high resolution. For example, 1 with
                    // average PTR 20 and CPL 10 gives 7200. Other modes use the raw value, times
                    // ten for system type 9. The result sets both the target and the current
                    // throughput.
                    if (xcModeRaw == XCMode.YIELD_X || xcModeRaw == XCMode.YIELD_T) {
                        int averagePTR= sb.getAvgPTR();
                        int cpl = sb.getCPL();
                        double multiplier = 3600;
                        if (this.sb.getECStatus().isHighResolution())
                            multiplier = 360;
                        ratePerHour = Math.round(thruputRaw * averagePTR * multiplier
                                               / cpl);
                    } else {
                        if (sb.getSysType() == 9) {
                            ratePerHour = thruputRaw * 10;
                        }
                    }
                    sb.setTargetThruput(ratePerHour);
                    sb.setThruput(ratePerHour);
                }
            }
            break;

        case 31: // Read yield
            // Skipped while flag 22 is set. A reading of zero or less is treated as a failed read
            // and is not stored.
            if (!sb.getChangeFlag(22)) {
                long currentYield = device.getYield(id, new MutableByte(), getSocket());
                goodResponse = (currentYield > 0);
                if (goodResponse) { // we don't want the blender to reset yield to 0 with the bad responses
                    sb.setYield(currentYield);
                }
            }
            break;

        case 49:
            // Runs only when more than an hour (3,600,000 ms) has passed since lastHour. The
            // system type comes from the first element and the software type from the second.
            if (time - lastHour > 3600000) {
                int[] types = new int[2];
                goodResponse = device.getType(id, types, getSocket());
                if (goodResponse) {
                    sb.setSysType(types[0]);
                    if (types[1] == 4) {
                        sb.setSoftwareType(4);
                    } else if (types[1] == 12) {
                        sb.setSoftwareType(12);
                    } else
                        sb.setSoftwareType(types[1]);
                }
            }
            break;

        case 53:
            // The three status values are stored together with the chip version.
            int[] status = new int[3];
            goodResponse = device.getStatus(id, status, getSocket());
            if (goodResponse)
                sb.setStatus(status, version);
            break;

        case 57:
            // The two line-speed values are stored as the takeoff speed.
            int[] ptrList = new int[2];
            goodResponse = device.getDownStreamRate(id, ptrList, getSocket());
            if (goodResponse) {
                sb.setTakeoffSpeed(ptrList[0], ptrList[1]);
            }
            break;

        case 60:
            // The control mode is taken from the second element of the reply.
            int[] mode = new int[2];
            goodResponse = device.getExtrusionCtrlMode(id, mode, getSocket());
            if (goodResponse) {
                sb.setXCMode(XCMode.valueOf(mode[1]));
            }
            break;

        case 61:
            XCMode xcMode = sb.getXCMode();
            // Runs only in the yield modes. A successful target read also zeroes the PTR
            // accumulation time and error. A failed read leaves goodResponse true, so no ping
            // follows.
            if (xcMode == XCMode.YIELD_X || xcMode == XCMode.YIELD_T || xcMode == XCMode.YIELD_D) {
                long[] tptr = new long[3];
                if (device.getTargetPTR(id, tptr, getSocket())) {
                    sb.setTargetPTR((int) tptr[0]);
                    sb.setPTRAccTime(0);
                    sb.setPTRAccError(0);
                }
            }
            break;

        case 64:
            long steadyRate = device.getSteadyRate(id, getSocket());
            goodResponse = (steadyRate != -1L);
            if (goodResponse) {
                // System type 9 values are scaled by ten here, matching the division by ten when
                // field 3 sends throughput.
                if (sb.getSysType() == 9) {
                    steadyRate = steadyRate * 10;
                }
                sb.setSteadyRate(steadyRate);
            }
            break;

        case 84:
            // The four values are stored in order as batch weight, current portion, accumulated
            // total and batch count.
            int[] results = new int[4];
            goodResponse = device.getBatchInfo(id, results, getSocket());
            if (goodResponse) {
                sb.setBatchWeight(results[0]);
                sb.setCurrentPortion(results[1]);
                sb.setAccumulatedTotal(results[2]);
                sb.setBatchCount(results[3]);
            }
            break;

        case 85:
            // Hourly like command 49, and also skipped while flag 12 is set; a negative unit code
            // counts as a failed read.
            if (time - lastHour > 3600000 && !sb.getChangeFlag(12)) {
                short units = device.getWeightUnits(id, getSocket());
                goodResponse = (units >= 0);
                if (goodResponse) {
                    sb.setWeightUnits(units);
                }
            }
            break;

        case 121:
            if (!sb.getChangeFlag(22)) {
                // Follows the same rules as command 31 but keeps the fractional value.
                // fillShadowBlenderLog and run also issue it before other commands on MGF Plus
                // devices.
                double currentYield = device.getYieldExtended(id, new MutableByte(), getSocket());
                goodResponse = (currentYield > 0);
                if (goodResponse) { // we don't want the blender to reset yield to 0 with the bad responses
                    sb.setYieldExtended(currentYield);
                }
            }
            break;

        // This read and the other single-parameter reads below run only for names in the parameter
        // list built by readAllParams. -1 counts as a failed read, and updatePValue is called only
        // when setPValue returns true.
        case 512 + 2: // XCV
            if (sb.hasParameter("XCV")) {
                int xcv = device.getParameter(id, "XCV", getSocket());
                goodResponse = (xcv != -1);
                if (goodResponse) {
                    if (sb.setPValue("XCV", xcv)) {
                        sb.updatePValue("XCV");
                    }
                }
            }
            break;

        case 512 + 4: // TCV
            if (sb.hasParameter("TCV")) {
                int tcv = device.getParameter(id, "TCV", getSocket());
                goodResponse = (tcv != -1);
                if (goodResponse) {
                    if (sb.setPValue("TCV", tcv))
                        sb.updatePValue("TCV");
                }
            }
            break;

        // Reads the settings on every pass but fetches totals only when the settings report new
        // ones. setTotals then logs any turnover and stores the totals.
        case 512 + 5: // Get Cycles
            GetSettings settings = device.getSettings(id, getSocket());
            goodResponse = settings.result;
            if (goodResponse) {
                setTypesAndSettings(settings);
                if (settings.hasNewTotals()) {
                    BlenderTotals totals = new BlenderTotals();
                    goodResponse = device.getTotals(id, getSocket(), totals);
                    if (goodResponse && setTotals(id, totals, settings.types) != SUCCESS)
                        return COMM_FAIL;
                }
            }
            break;

        // Works like Get Cycles, but setTotalsLog also writes a cycle record. fillShadowBlenderLog
        // substitutes this command for 517.
        case 512 + 6: // Get Cycles for Log
            GetSettings settingsLog = device.getSettings(id, getSocket());
            goodResponse = settingsLog.result;
            if (goodResponse) {
                setTypesAndSettings(settingsLog);
                if (settingsLog.hasNewTotals()) {
                    BlenderTotals totals = new BlenderTotals();
                    goodResponse = device.getTotals(id, getSocket(), totals);
                    if (goodResponse && setTotalsLog(id, totals, settingsLog.types) != SUCCESS)
                        return COMM_FAIL;
                }
            }
            break;

        case 512 + 3: // init totals
            goodResponse = initTotals(id, device);
            break;

        case 512 + 8: // sLTP
            if (sb.hasParameter("LTP")) {
                int ltp = device.getParameter(id, "LTP", getSocket());
                goodResponse = (ltp != -1);
                if (goodResponse) {
                    if (sb.setPValue("LTP", ltp))
                        sb.updatePValue("LTP");
                }
            }
            break;

        case 512 + 9: // sXOF
            if (sb.hasParameter("XOF")) {
                int xof = device.getParameter(id, "XOF", getSocket());
                goodResponse = (xof != -1);
                if (goodResponse) {
                    if (sb.setPValue("XOF", xof))
                        sb.updatePValue("XOF");
                }
            }
            break;
        }

        // ping2 runs only after a failed read and decides whether the failure means the connection
        // is lost.
        if (!goodResponse && !device.ping2(id, getSocket()))
            return COMM_FAIL;

        return SUCCESS;
    }

    /**
     * The version is read and the command list built on the first call only; later calls return
     * the cached list.
     */
    private List<Short> getCommandList() {

        if (commands == null) {
            version = deviceManager.getDevice(1).getVersion(bKey.getId(), getSocket());
            commands = ChipVersion.getCommands(version);
        }

        return commands;
    }

    /**
     * One polling pass used when cycle logging is on. Before each command it drains the queue and
     * waits the per-device delay. Get Cycles is swapped for Get Cycles for Log, and MGF Plus
     * devices read extended yield before every command. A COMM_FAIL or an interrupt ends the pass
     * early. Returns the number of updated shadow fields, or 0 when interrupted so that nothing is
     * posted.
     */
    private int fillShadowBlenderLog() {

        long time = System.currentTimeMillis();

        for (short cmd : getCommandList()) {

            if (Thread.currentThread().isInterrupted())
                break;

            executeQueueItems();

            if (MlanServer.GetMlanDelay(sb.getDeviceType()) > 0) {
                try {
                    Thread.sleep(MlanServer.GetMlanDelay(sb.getDeviceType()));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            if (cmd == 512 + 5) // Get Cycles
                cmd = 512 + 6; // Get Cycles for Log

            if (sb.getDeviceType().equals(DeviceType.MGF_PLUS)) {
                executeCommand(121); // Check yield target for every cmd for MGF
                // Plus machines
            }

            if (executeCommand(cmd) == COMM_FAIL)
                break;

        }

        // lastHour advances only after a pass in which the hourly commands were eligible, and it
        // takes the time the pass began.
        if (time - lastHour > 3600000)
            lastHour = time;

        // Runs after every pass, including one ended early by COMM_FAIL.
        checkRemoteAccess();

        return Thread.currentThread().isInterrupted() ? 0 : sb.getUpdatedFieldCount();
    }

    /**
     * The same pass without cycle records or the MGF Plus yield reads. ping and probeOffLine use
     * it, and so does probeOnLine when cycleLogDay is 0.
     */
    private int fillShadowBlender() {

        long time = System.currentTimeMillis();

        for (short cmd : getCommandList()) {

            if (Thread.currentThread().isInterrupted())
                break;

            executeQueueItems();

            if (MlanServer.GetMlanDelay(sb.getDeviceType()) > 0) {
                try {
                    Thread.sleep(MlanServer.GetMlanDelay(sb.getDeviceType()));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            if (executeCommand(cmd) == COMM_FAIL)
                break;

        }

        if (time - lastHour > 3600000)
            lastHour = time;

        checkRemoteAccess();

        return Thread.currentThread().isInterrupted() ? 0 : sb.getUpdatedFieldCount();
    }

    /**
     * While the record asks for a disabled keypad, the lock is re-sent at most every 30 minutes
     * (1,800,000 ms). The time advances only on success, so a failed send is retried on the next
     * pass.
     */
    private void checkRemoteAccess() {
        long time = System.currentTimeMillis();
        if (bData.getDisableKeypad() && (time - keypadCheckTime) >= 1800000)
            if (setRemoteKeypad(1))
                keypadCheckTime = time;
    }

    public ShadowBlender getShadowBlender() {
        return this.sb;
    }

    String getDisplay() {
        Device device = deviceManager.getDevice(1);
        return device.getDisplay(bKey.getId(), getSocket());
    }

    String[] getDisplayEx() {
        Device device = deviceManager.getDevice(1);
        return device.getDisplayEx(bKey.getId(), getSocket());
    }

    DeviceState getState() {
        return bData.getState();
    }

    /**
     * Copies the twelve shadow totals into the caller's array, which must hold at least twelve
     * entries; it always returns true.
     */
    boolean getTotals(long[] totals) {
        for (int i = 0; i < 12; i++) {
            totals[i] = sb.getTotal(i);
        }
        return true;
    }

    /**
     * Reports the cached chip version only while the blender is on line; otherwise returns null.
     */
    String getVersion() {
        return bData.getState() != DeviceState.ON_LINE ? null : version;
    }

    /**
     * XT settings for hoppers 1 to 12 land in indices 0 to 11; MGF devices always report 10 for
     * the last one.
     */
    int[] getXtCache() {
        int[] results = new int[12];
        for (int i = 0; i < results.length; i++) {
            results[i] = sb.getXtSetting(i + 1);
        }
        if (bData.getDeviceType() == DeviceType.MGF) {
            results[11] = 10;
        }
        return results;
    }

    /**
     * Writes the shadow totals into log tag 1 and stamps its change time, the reverse of the
     * seeding done in the constructor.
     */
    void initializeTags() {

        for (int i = 0; i < 12; i++) {
            bData.setLogTagTotal(sb.getTotal(i), 1, i);
        }

        bData.setChangeTagTime(System.currentTimeMillis(), 1);

    }

    /**
     * Splits the steady rate and the calculated throughput into per-component values with
     * Util.calcMatTP, using the current types, settings and XT settings. The values are written
     * with the state and the current time under database code 381.
     */
    void logShadowBlender() {

        MaterialType[] types = sb.getHopperTypes();
        short[] settings = sb.getHopperSettings();
        int[] xtSettings = sb.getXtSettings();

        long[] compThruput = new long[12];
        long[] compAveThruput = new long[12];

        Util.calcMatTP(sb.getSteadyRate(), types, settings, xtSettings, compThruput);
        Util.calcMatTP(sb.getCalculatedThruput(), types, settings, xtSettings, compAveThruput);

        SBKey key = new SBKey(bKey.getId());
        SBData data = new SBData();

        data.setThruput(sb.getSteadyRate());
        data.setAveThruput(sb.getCalculatedThruput());

        for (int i = 0; i < 12; i++) {
            data.setComponentThruput(i, compThruput[i]);
            data.setAveComponentThruput(i, compAveThruput[i]);
        }

        data.setTimeStamp(System.currentTimeMillis());
        data.setState(getState());

        dataServer.processRequest(clientId, 381, DatabaseMethod.WRITE, key, data, false);
    }

    /**
     * Tries a new address and port. Returns false, leaving the stored address unchanged, when the
     * dongle ping fails. On success the shadow is seeded from a settings read, and a full polling
     * pass runs while bData is locked, so other users of the record wait for it.
     */
    boolean ping(String address, int port) {

        // The probes go to the new address, which is stored only once it answers.
        G2Socket socket = new G2Socket(address.trim(), port);
        if (dongle.ping(bKey.getId(), socket)) {

            GetSettings response = deviceManager.getDevice(1).getSettings(bKey.getId(), socket);

            synchronized(bData) {
                // set initial values here
                sb.initRecipeNum(response.recipe);
                sb.putOperatorNum(response.operator);
                sb.putWorkOrdNum(response.workOrder);
                bData.setIAddress(address.trim());
                bData.setPort(port);
                fillShadowBlender();
                bData.setState(DeviceState.ON_LINE);
            }
            // The announcement and the database write happen after the lock is released.
            stateChange();
            updateDB();

            return true;
        }

        return false;
    }

    /**
     * Handles a blender that was never initialized. On a successful ping, all change and log tag
     * times are set to now, and the hopper types, settings and log tag totals are taken from the
     * device before the blender is marked on line.
     */
    private void probeUnInit() {
        if (dongle.ping(bKey.getId(), getSocket())) {

            long time = System.currentTimeMillis();

            bData.setAllChangeTagsTime(time);
            bData.setAllLogTagsTime(time);

            Device device = deviceManager.getDevice(1);
            GetSettings response = device.getSettings(bKey.getId(), getSocket());
            BlenderTotals totals = new BlenderTotals();
            device.getTotals(bKey.getId(), getSocket(), totals);

            synchronized (bData) {
                for (int i = 0; i < 12; i++) {
                    bData.setMatType(response.types[i], i);
                    bData.setMatSetting(response.settings[i], i);
                    bData.setAllLogTagsTotal(totals.totals[i], i);
                }
                bData.setState(DeviceState.ON_LINE);
            }

            updateDB();
            stateChange();
        }
    }

    /**
     * Reconnects from off line: seeds the recipe, operator and work order from the device and runs
     * a full pass. It then clears the updated fields so the catch-up values are not posted as
     * changes, and resets the failure count.
     */
    private void probeOffLine() {
        if (dongle.ping(bKey.getId(), getSocket())) {

            GetSettings response = deviceManager.getDevice(1).getSettings(bKey.getId(), getSocket());
            sb.initRecipeNum(response.recipe);
            sb.putOperatorNum(response.operator);
            sb.putWorkOrdNum(response.workOrder);
            fillShadowBlender();
            sb.clearUpdatedFields();
            offlineFailCount = 0;

            synchronized (bData) {
                bData.setState(DeviceState.ON_LINE);
            }

            updateDB();
            stateChange();
        }
    }

    /**
     * One on-line cycle. When the dongle settings check fails, ping2 decides: a reply resets the
     * failure count, otherwise the count grows and this pass is skipped. The third consecutive
     * failure marks the blender off line and records that in the database, with the dongle and
     * with the monitor. It also forces a fresh parameter read on reconnection.
     */
    private void probeOnLine() {

        if (!dongle.getSettings(bKey.getId(), getSocket())) {
            Device device = deviceManager.getDevice(1);
            if (device.ping2(bKey.getId(), getSocket())) {
                offlineFailCount = 0;
            } else {
                ++offlineFailCount;
                if (offlineFailCount >= OFFLINE_FAIL_THRESHOLD) {
                    offlineFailCount = 0;
                    synchronized(bData) { this.bData.setState(DeviceState.OFF_LINE); }
                    updateDB();
                    dongle.blenderWentOffLine(bKey.getId());
                    stateChange();
                    MlanDac.getMonitor().setATag(bKey.getId(), System.currentTimeMillis(), (short) 1);
                    allParamsPollTime = -1;
                }
                return;
            }
        } else {
            offlineFailCount = 0;
        }

        if (Thread.currentThread().isInterrupted())
            return;

        // A nonzero cycle log day selects the pass that also writes cycle records.
        int fields = bData.getCycleLogDay() != 0
            ? fillShadowBlenderLog() : fillShadowBlender();

        if (Thread.currentThread().isInterrupted())
            return;

        // Changed fields are posted as database action 123 with the shadow itself as the data.
        // They are then cleared so the next pass reports only new changes.
        if (fields > 0) {
            ActionKey key = new ActionKey();
            key.id = bKey.getId();
            dataServer.postDatabaseAction(new DatabaseAction(123, DatabaseMethod.ACTION, key, sb));
            sb.clearUpdatedFields();
        }
    }

    /**
     * Dispatches on the stored state; DISABLED and UNKNOWN do nothing, so the 15-second sleep in
     * run paces those states.
     */
    private void probe() {

        if (Thread.currentThread().isInterrupted())
            return;

        switch (bData.getState()) {
        case DISABLED:
            return;
        case NOT_INIT:
            probeUnInit();
            break;
        case OFF_LINE:
            probeOffLine();
            break;
        case ON_LINE:
            probeOnLine();
            break;
        case UNKNOWN:
            return;
        }
    }

    /**
     * GET copies this blender's record into the caller's objects. Update methods copy the caller's
     * objects into the record and write it. Other methods go to database code 0 unchanged.
     */
    int processRequest(RemoteClientId id,
                       DatabaseMethod method, Key key, Data data, boolean update) {

        if (method == DatabaseMethod.GET) {

            key.copyFrom(bKey);
            data.copyFrom(bData);

            return 0;
        }

        if (method.isUpdate()) {

            this.bKey.copyFrom(key);
            this.bData.copyFrom(data);

            return updateDB();
        }

        return dataServer.processRequest(id,
                                         0,
                                         method,
                                         key,
                                         data,
                                         update);
    }

    /**
     * Shorthand that passes no operator, work order or requesting client.
     */
    G2Setting sendRecipe(MaterialType[] types,
                         short[] settings,
                         int recipeNum,
                         String sourcePage) {
        return sendRecipe(types, settings, recipeNum, -1, -1, sourcePage, null);
    }

    /**
     * Queues a recipe download and returns at once; executeNextQueueItem contacts the device
     * later, so the returned true only means the download was queued. The caller's arrays are
     * changed in place.
     */
    G2Setting sendRecipe(MaterialType[] types,
                         short[] settings,
                         int recipeNum,
                         int operatorNum,
                         int workOrderNum,
                         String sourcePage,
                         RemoteClientId requestClient) {

        short typesChangeFlag = 0;
        short settingsChangeFlag;

        // Software type 12 sends COLOR as ADDITIVE and computes type change flags. Other software
        // types keep only hoppers 1 to 4, forcing the rest to OFF with setting 0, and report no
        // type changes.
        if (sb.getSoftwareType() == 12) {
            for(int i=0;i<types.length;i++) { //Change any outgoing type color to Additive
                if (types[i] == MaterialType.COLOR)
                    types[i] = MaterialType.ADDITIVE;
            }

            typesChangeFlag = sb.checkHopperTypes(types);
        } else {
            for (int i = 4;i < types.length; i++) {
                types[i] = MaterialType.OFF;
                settings[i] = 0;
            }
        }

        // Setting change flags are computed against the shadow's current hopper settings.
        settingsChangeFlag = sb.checkHopperSettings(settings);

        sb.sendRecipeNumber(recipeNum);
        sb.setPendingRecipeEcho(settings, types);
        // Starts the 30-second window that setTypesAndSettings measures while it ignores a recipe
        // number difference.
        downloadStartTime = System.currentTimeMillis();
        // Negative operator and work order numbers leave the shadow's values alone, while the key
        // still carries them.
        if (operatorNum >= 0)
            sb.setOperatorNum(operatorNum);
        if (workOrderNum >= 0)
            sb.setWorkOrdNum(workOrderNum);

        TypeSettingResponseKey key = new TypeSettingResponseKey(sourcePage);

        key.setTypes(types);
        key.setSettings(settings);
        key.setOperatorNum(operatorNum);
        key.setWorkOrderNum(workOrderNum);
        stampDownload(key, requestClient, typesChangeFlag, settingsChangeFlag, (short) 0, recipeNum);

        addQueueItem(key);

        return new G2Setting(true,
                             typesChangeFlag,
                             settingsChangeFlag);
    }

    /**
     * Like sendRecipe, but it also carries extra named parameters that field 7 sends before the
     * recipe. For software types other than 12, XT settings beyond the fourth are zeroed as well.
     * Operator and work order go into the key as -1.
     */
    G2Setting sendRecipeEx(MaterialType[] types,
                            short[] settings,
                            String[] xtNames,
                            int[] xtSettings,
                            int recipeNum,
                            String sourcePage,
                            RemoteClientId requestClient) {

        short typesChangeFlag = 0;
        short settingsChangeFlag;
        short xtChangeFlag;

        if (sb.getSoftwareType() == 12) {
            for(int i=0;i<types.length;i++) { //Change any outgoing type color to Additive
                if (types[i] == MaterialType.COLOR)
                    types[i] = MaterialType.ADDITIVE;
            }

            typesChangeFlag = sb.checkHopperTypes(types);
        } else {
            for (int i = 4;i < types.length; i++) {
                types[i] = MaterialType.OFF;
                settings[i] = 0;
                xtSettings[i] = 0;
            }
        }

        settingsChangeFlag = sb.checkHopperSettings(settings);
        // XT change flags are computed against the shadow the same way as the settings flags.
        xtChangeFlag = sb.checkXtSettings(xtSettings);

        sb.sendRecipeNumber(recipeNum);
        sb.setPendingRecipeEcho(settings, types);
        downloadStartTime = System.currentTimeMillis();

        TypeSettingXTResponseKey key = new TypeSettingXTResponseKey(sourcePage);

        key.setTypes(types);
        key.setSettings(settings);
        key.setXTParameterNames(xtNames);
        key.setXTSettings(xtSettings);
        key.setOperatorNum(-1);
        key.setWorkOrderNum(-1);
        stampDownload(key, requestClient, typesChangeFlag, settingsChangeFlag, xtChangeFlag, recipeNum);

        addQueueItem(key);

        return new G2Setting(true,
                             typesChangeFlag,
                             settingsChangeFlag,
                             xtChangeFlag);
    }


    /**
     * Like sendRecipeEx, but it also carries operator and work order numbers, which are written to
     * the shadow unconditionally, negative values included.
     */
    G2Setting sendRecipeWithTags(MaterialType[] types,
                                  short[] settings,
                                  String[] xtNames,
                                  int[] xtSettings,
                                  int recipeNum,
                                  int operatorNum,
                                  int workOrderNum,
                                  String sourcePage,
                                  RemoteClientId requestClient) {

        short typesChangeFlag = 0;
        short settingsChangeFlag;
        short xtChangeFlag;

        if (sb.getSoftwareType() == 12) {

            for(int i=0;i<types.length;i++) { //Change any outgoing type color to Additive
                if (types[i] == MaterialType.COLOR)
                    types[i] = MaterialType.ADDITIVE;
            }

            typesChangeFlag = sb.checkHopperTypes(types);

        } else {
            for (int i = 4;i < types.length; i++) {
                types[i] = MaterialType.OFF;
                settings[i] = 0;
                xtSettings[i] = 0;
            }
        }

        settingsChangeFlag = sb.checkHopperSettings(settings);
        xtChangeFlag = sb.checkXtSettings(xtSettings);

        sb.sendRecipeNumber(recipeNum);
        sb.setPendingRecipeEcho(settings, types);
        downloadStartTime = System.currentTimeMillis();
        sb.setOperatorNum(operatorNum);
        sb.setWorkOrdNum(workOrderNum);

        TypeSettingXTResponseKey key = new TypeSettingXTResponseKey(sourcePage);

        key.setTypes(types);
        key.setSettings(settings);
        key.setXTParameterNames(xtNames);
        key.setXTSettings(xtSettings);
        key.setOperatorNum(operatorNum);
        key.setWorkOrderNum(workOrderNum);

        stampDownload(key, requestClient, typesChangeFlag, settingsChangeFlag, xtChangeFlag, recipeNum);
        addQueueItem(key);

        return new G2Setting(true,
                             typesChangeFlag,
                             settingsChangeFlag,
                             xtChangeFlag);
    }

    /**
     * Attaches the requesting client, the change flags and the recipe number, so logRecipeOutcome
     * can report the download after it runs.
     */
    private static void stampDownload(TypeSettingResponseKey key, RemoteClientId requestClient,
                                      short typesChangeFlag, short settingsChangeFlag, short xtChangeFlag,
                                      int recipeNum) {
        key.setRequestClient(requestClient);
        key.setChangeFlags(typesChangeFlag, settingsChangeFlag, xtChangeFlag);
        key.setAttemptedRecipe(recipeNum);
    }

    /**
     * Updates the shadow only; nothing is queued for the device here.
     */
    void SendWorkOrderTag(int workOrderNum) {
        sb.setWorkOrdNum(workOrderNum);
    }

    /**
     * Updates the shadow only; nothing is queued for the device here.
     */
    void SendOperatorTag(int operatorNum) {
        sb.setOperatorNum(operatorNum);
    }

    /**
     * Thread body. It runs one start-up pass if the blender is on line, announces the state, and
     * restores the last cycle count. It then probes repeatedly until interrupted and checks in
     * with the thread monitor after each successful cycle.
     */
    @Override
    public void run() {

        String threadId = '[' + Thread.currentThread().getName() + ']';
        int errorCount = 0;

        G2Server.debug.println(threadId + " Thread Start.");

        ThreadMonitor monitor = MlanDac.getThreadMonitor();
        monitor.addThread(new ThreadInfo(this.bKey.getId()));

        // Start-up on line: if the dongle's settings check succeeds, it reads the version and
        // settings and runs each chip command once. Otherwise it marks the blender off line.
        if (bData.getState() == DeviceState.ON_LINE) {
            Device device = deviceManager.getDevice(1);
            if (dongle.getSettings(bKey.getId(), getSocket())) {
                version = device.getVersion(bKey.getId(), getSocket());

                GetSettings response = device.getSettings(bKey.getId(), getSocket());
                sb.initRecipeNum(response.recipe);
                sb.putOperatorNum(response.operator);
                sb.putWorkOrdNum(response.workOrder);

                if (sb.getDeviceType().equals(DeviceType.MGF_PLUS)) {
                    executeCommand(121); // Check yield target for every cmd for
                                         // MGF Plus
                    // machines
                }

                for (short cmd : ChipVersion.getCommands(version)) {
                    // The full parameter read is skipped here and left to the first regular pass,
                    // since allParamsPollTime starts at -1.
                    if (cmd == 22) {
                        // readAllParams
                        continue;
                    }

                    // Get Cycles is replaced by init totals, so a clear or turnover that happened
                    // while nothing was polling is logged.
                    if (cmd == 512 + 5) {
                        cmd = 512 + 3; // Check if cleared
                    }

                    executeCommand(cmd);
                    if (MlanServer.GetMlanDelay(sb.getDeviceType()) > 0) {
                        try {
                            Thread.sleep(MlanServer.GetMlanDelay(sb.getDeviceType()));
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
                // Changes picked up during the start-up pass are discarded rather than posted.
                sb.clearUpdatedFields();
            } else {
                synchronized(bData) { this.bData.setState(DeviceState.OFF_LINE); }
                updateDB();
                dongle.blenderWentOffLine(bKey.getId());
            }
        }

        stateChange();

        // Loads the last cycle record from this blender's cycle table, database code 124 + id − 1,
        // so blender 1 uses 124, to continue its cycle count.
        Key key = new CycleByCycle();
        Data data = new GenericData();
        int result = dataServer.processRequest(clientId,
                                               124 + bKey.getId() - 1,
                                               DatabaseMethod.LAST, key, data, false);

        if (result == 0)
            sb.setCycles(((CycleByCycle) key).getCycles());

        while (!Thread.currentThread().isInterrupted()) {

            try {

                DeviceState state = DeviceState.UNKNOWN;
                // The state is read once under the lock and then used for both the probe and the
                // sleep decision.
                synchronized(bData) { state = this.bData.getState(); }

                if (state != DeviceState.DISABLED)
                    probe();

                if (Thread.currentThread().isInterrupted())
                    break;

                // On-line blenders go straight into the next pass, paced by the per-device delays;
                // other states wait 15 seconds. An interrupt during this sleep sets the flag
                // again, so the loop condition ends the thread.
                if (state != DeviceState.ON_LINE) {
                    try {
                        Thread.sleep(15000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }

                errorCount = 0;
                monitor.checkIn();

            } catch (Exception e) {
                // The error is printed on the first failure and on every 3000th after it; with the
                // 100 ms pause, that is about once every 300 seconds. A successful cycle resets
                // the count, so the next error prints at once.
                if (errorCount == 3000)
                    errorCount = 0;
                if (errorCount == 0) {
                    G2Server.err.println(threadId
                            + " Unexpected termination!  Error message will display every ~5 minutes if issue presists.");
                    G2Server.err.println("(See Debug Log for more information)");
                    e.printStackTrace(G2Server.debug);
                }
                ++errorCount;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignore) {
                    break;
                }
            }
        } // end while

        // Deregisters from the thread monitor before the thread ends.
        monitor.remThread();

        G2Server.debug.println(threadId + " Thread Stop.");
    }

    final boolean sendKeyStroke(char value) {
        Device device = deviceManager.getDevice(1);
        return device.sendKeyStroke(bKey.getId(), value, getSocket());
    }

    /**
     * Applies a settings reply to the shadow. For MGF devices, index 11 is forced to ADDITIVE in
     * the reply itself, so callers such as confirmSettingsAfterAck see the changed array. While
     * flag 1 or 2 is set nothing else is applied, not even the operator and work order.
     */
    private void setTypesAndSettings(GetSettings response) {
        if (bData.getDeviceType() == DeviceType.MGF) {
            response.types[11] = MaterialType.ADDITIVE;
        }
        if (sb.getChangeFlag(2) || sb.getChangeFlag(1))
            return;
        sb.setHopperTypes(response.types);
        sb.setHopperSettings(response.settings);
        //recipe from blender will match soon after a download,if not then we set it
        if (!sb.getIgnoreDiffFlag()) { //not ignoring differences, if new recipe
            if (sb.requestRecipeNumber(response.recipe)) { //then add field,
                sb.addUpdatedField(21);
                downloadStartTime = System.currentTimeMillis();
            }
        } else { //ignoring differences, check difference within timeout
            if (sb.compareRequestRecipeNumber(response.recipe)) { //no difference
                sb.clearIgnoreDiffFlag(); //no longer ignore differences
                downloadStartTime = 0; //and reset download start time
            } else { //difference noted
                //was there a recent download?
                if (downloadStartTime != 0) { //yes
                    //has it timed out?
                    if (System.currentTimeMillis() >= downloadStartTime + IGNORE_DIFF_TIMEOUT) { //yes
                        sb.clearIgnoreDiffFlag(); //no longer ignore differences
                        downloadStartTime = 0; //and reset download start time
                    }
                }
            }
        }
        // Reached whenever the hopper values were applied, so operator and work order always
        // follow the device's reply.
        sb.setOperatorNum(response.operator);
        sb.setWorkOrdNum(response.workOrder);
    }

    /**
     * Compares the reported totals with the shadow's, logs tag values when a turnover or clear is
     * found, and then stores the reported totals. It always returns SUCCESS.
     */
    private int setTotals(short blenderId, BlenderTotals totals, MaterialType[] types) {

        long time = System.currentTimeMillis();

        // Newer chips: logged values start from the stored totals. An overflowed hopper gets its
        // reported total plus 4294967295 for system type 2, or plus ten times that otherwise. A
        // cleared flag alone logs the stored totals unchanged.
        if (ChipVersion.isCommandImplemented(512 + 3, version)) {
            if (totals.flags > 0) {
                long[] trmg = new long[12];
                boolean turnover = false;
                for (int i = 0; i < 12; i++) {
                    trmg[i] = sb.getTotal(i);
                    if (totals.hasTotalOverflowed(i + 1)) {
                        G2Server.debug.println("Blender " + blenderId + ":" + (i + 1) + ": turned over");
                        turnover = true;
                        trmg[i] = (totals.getSystemType() == 2 ? 4294967295L + totals.totals[i]
                                : 10 * 4294967295L + totals.totals[i]);
                    }
                }
                if (totals.isCleared()) {
                    G2Server.debug.println("Blender " + blenderId + " totals cleared");
                    turnover = true;
                }
                if (turnover) {
                    G2Server.out.println("Blender " + blenderId + " has turnoverFound active");
                    logAllTag(time, trmg, totals.totals);
                }
            }
        } else {
            // Older chips: clearing is inferred as in initTotals, but there is no early return
            // when nothing dropped, so the reported totals are still stored.
            long prevTotal = 0;
            int matCount = 0;
            for (int i = 0; i < 12; i++) {
                if (types[i] != MaterialType.OFF && bData.hasMatCode(i)) {
                    prevTotal += totals.totals[i];
                } else {
                    matCount++;
                }
            }
            matCount = 12 - matCount;

            if (prevTotal == 0)
                return SUCCESS;

            int turnovers = 0;
            int notCleared = 0;
            int noChange = 0;
            int[] resultCodes = new int[12];

            for (int i = 0; i < 12; i++) {
                long checkT = sb.getTotal(i);
                if (checkT < totals.totals[i]) {
                    notCleared++;
                    resultCodes[i] = NOT_CLEAR;
                } else if (totals.totals[i] < checkT) {
                    resultCodes[i] = CLEAR;
                    turnovers++;
                } else if (totals.totals[i] == 0 && checkT == 0) {
                    resultCodes[i] = NO_CHANGE;
                    noChange++;
                } else if (checkT > 0 && totals.totals[i] == checkT) {
                    // if no change in total and total is > 0 then it was not
                    // cleared
                    notCleared++;
                    resultCodes[i] = NOT_CLEAR;
                }
            }

            // all the totals were cleared
            if (matCount > 0 && matCount == turnovers + noChange) {
                G2Server.debug.println("Blender " + blenderId + " all totals cleared");
                // The stored totals are passed as the logged values and the reported ones as the
                // previous values.
                long[] storedTotals = new long[12];
                getTotals(storedTotals);
                logAllTag(time, storedTotals, totals.totals);
            } else {
                // With a partial drop, the log is written only if some hopper dropped. Debug
                // warnings name only active hoppers with a material code, but the wrap offset is
                // added to every CLEAR hopper.
                if (turnovers > 0) {
                    long[] trmg = new long[12];
                    for (int i = 0; i < 12; i++) {
                        trmg[i] = sb.getTotal(i);
                        if (types[i] != MaterialType.OFF && bData.hasMatCode(i) && resultCodes[i] == CLEAR) {
                            String turnoverWarning = "Blender " + blenderId + "[" + (i + 1) + "]"
                                    + " turned over t1=" + trmg[i] + ",t2=" + totals.totals[i];
                            G2Server.debug.println(turnoverWarning);
                        }
                    }
                    for (int i = 0; i < 12; i++) {
                        if (resultCodes[i] == CLEAR)
                            trmg[i] = (totals.getSystemType() == 2 ? 4294967295L
                                    : 10 * 4294967295L) + totals.totals[i];
                    }
                    logAllTag(time, trmg, totals.totals);
                }
            }

        }

        sb.setTotals(totals.totals);

        return SUCCESS;
    }

    /**
     * Stores totals like Get Cycles. When setCycles reports that the cycle count moved, it also
     * writes a cycle-by-cycle record with times, totals, material data and tag values. It always
     * returns SUCCESS.
     */
    private int setTotalsLog(short blenderId, BlenderTotals totals, MaterialType[] types) {
        setTotals(blenderId, totals, types);

        if (sb.setCycles(totals.cycleCount)) {
            CycleByCycle cycle = new CycleByCycle();
            cycle.setTime(System.currentTimeMillis());
            cycle.setCycles(sb.getCycles());
            // since cycle was just initiated, set cycle time to WSB value
            cycle.setCycleTime(sb.getCycleTime());
            cycle.setTotal(sb.getTotals());

            Device device = deviceManager.getDevice(1);

            // A CWT reading of -1 keeps the shadow's cycle time for the record; any other value
            // replaces it in both places.
            long cwt;
            if ((cwt = device.getCWT(blenderId, getSocket())) != -1) {
                sb.setCycleTime(cwt);
                cycle.setCycleTime(cwt);
            }

            // Material codes are refreshed from the recipe before being copied, and the record is
            // written only if a code changed.
            if (refreshMatCodesFromRecipe())
                updateDB();

            int[] xtSettings = sb.getXtSettings();
            for (int i = 0; i < 12; i++) {
                // An XT setting of 0 is treated as 1. The stored setting is the setting divided by
                // XT and then by 0.001, truncated toward zero; for example, 50 with XT 10 gives 5
                // ÷ 0.001, about 5000.
                int xt = xtSettings[i] == 0 ? 1 : xtSettings[i];
                cycle.setMatCode(bData.getMatCode(i).trim(), i);
                cycle.setMatType(bData.getMatType(i), i);
                cycle.setMatSetting((int) ((float) bData.getMatSetting(i) / xt
                                           / 0.001), i);
            }

            // Tag values 1 to 4 go into record slots 0 to 3.
            for (int i = 1; i <= 4; ++i) {
                cycle.setTagValue(bData.getTagValue(i).trim(), i - 1);
            }

            // store the cycle record
            int result = dataServer.processRequest(clientId,
                                                   124 + blenderId - 1,
                                                   DatabaseMethod.ADD,
                                                   cycle,
                                                   new GenericData(),
                                                   true);

            // A failed insert is only printed; the shadow keeps its new cycle count.
            if (result != 0) {
                G2Server.err.println("(G2Blender:fillShadowBlenderLog): error with ADD CYCLEBYCYCLE");
            }

        }

        return SUCCESS;
    }

    /**
     * These device commands are sent immediately on the calling thread, not through the queue.
     */
    final boolean softStop() {
        Device device = deviceManager.getDevice(1);
        return device.softStop(bKey.getId(), getSocket());
    }

    final boolean softStart() {
        Device device = deviceManager.getDevice(1);
        return device.softStart(bKey.getId(), getSocket());
    }

    final int softStatus() {
        Device device = deviceManager.getDevice(1);
        return device.softStatus(bKey.getId(), getSocket());
    }

    final boolean setRemoteKeypad(int value) {
        Device device = deviceManager.getDevice(1);
        return device.setRemoteKeypad(bKey.getId(), value, getSocket());
    }

    /**
     * Updates the stored configuration under the bData lock and writes the record afterwards.
     * Disabling moves the state to DISABLED and announces it at once, while the bData lock is
     * still held.
     */
    final void setBlenderData(DeviceType type,
                              String desc,
                              boolean disabled,
                              short cycleLogDay,
                              String address,
                              int port,
                              boolean disableKeypad) {

        synchronized(bData) {
            bData.setDeviceType(type);
            bData.setDesc(desc);
            bData.setCycleLogDay(cycleLogDay);
            bData.setIAddress(address);
            bData.setPort(port);

            if (disabled && bData.getState() != DeviceState.DISABLED) {
                bData.setState(DeviceState.DISABLED);
                stateChange();
            }

            // Re-enabling moves the state to OFF_LINE, so the next probe tries to reconnect.
            if (bData.getState() == DeviceState.DISABLED && !disabled) {
                bData.setState(DeviceState.OFF_LINE);
            }

            // The device is told about the keypad only when the blender is on line and the setting
            // changed; the record's flag is updated in every case.
            if (bData.getState() == DeviceState.ON_LINE && disableKeypad != bData.getDisableKeypad()) {
                int keypad = disableKeypad ? 1 : 0;
                Device device = deviceManager.getDevice(1);
                device.setRemoteKeypad(bKey.getId(), keypad, getSocket());
            }
            bData.setDisableKeypad(disableKeypad);
        }

        updateDB();
    }

    /**
     * The shadow records the value, and the item is queued even when the shadow returns false.
     * That return value is passed back to the caller.
     */
    boolean setDownStreamVoltage(int value, String sourcePage) {
        boolean success = sb.sendTCV(value);
        ResponseKey key = new ResponseKey(sourcePage, 5);
        addQueueItem(key);
        return success;
    }

    /**
     * The shadow records the value, and the item is queued even when the shadow returns false;
     * field 4 later sends the backed-up value.
     */
    boolean setDownStreamRate(int value, String sourcePage) {
        boolean success = sb.sendPTR(value);
        ResponseKey key = new ResponseKey(sourcePage, 4);
        addQueueItem(key);
        return success;
    }

    /**
     * Sets only the shadow's yield target; nothing is queued.
     */
    void setYield(double value) {
        sb.setYieldTarget(value);
    }

    /**
     * Sets only the shadow's extended yield; nothing is queued.
     */
    boolean setYieldExtended(double value) {
        return sb.setYieldExtended(value);
    }

    /**
     * Queued as field 8 whatever sendYield returns; the shadow's answer is returned.
     */
    boolean setYield(long value, String sourcePage) {
        boolean success = sb.sendYield(value);
        ResponseKey key = new ResponseKey(sourcePage, 8);
        addQueueItem(key);
        return success;
    }

    /**
     * Queued only when the shadow accepts the value; field 6 then sends it, provided the name is
     * still flagged as pending.
     */
    boolean sendParameter(String name, int value, String sourcePage) {
        if (sb.sendPValue(name, value)) {
            ResponseKey key = new ResponseKey(sourcePage, name);
            addQueueItem(key);
            return true;
        }

        return false;
    }

    /**
     * Sets both the target and the pending throughput and queues field 3, which sends whole units;
     * it always returns true.
     */
    boolean sendThruput(long value, String sourcePage) {
        sb.setTargetThruput(value);
        sb.sendThruput(value);
        ResponseKey key = new ResponseKey(sourcePage, 3);
        addQueueItem(key);
        return true;
    }

    /**
     * Same as sendThruput but queues field 10, which sends hundredths.
     */
    boolean sendThruputExtended(long value, String sourcePage) {
        sb.setTargetThruput(value);
        sb.sendThruput(value);
        ResponseKey key = new ResponseKey(sourcePage, 10);
        addQueueItem(key);
        return true;
    }

    /**
     * MGF devices carry the offset as the setting of hopper index 11 and resend all hoppers
     * through field 9. Other devices send it as the XOF parameter through field 6, but only when
     * the shadow accepts the value.
     */
    boolean sendOffset(int value, String sourcePage) {
        if (bData.getDeviceType() == DeviceType.MGF) {
            sb.setHopperSetting(11, (short) value, true);
            ResponseKey key = new ResponseKey(sourcePage, 9);
            addQueueItem(key);
            return true;
        } else {
            if (sb.sendPValue("XOF", value)) {
                ResponseKey key = new ResponseKey(sourcePage, "XOF");
                addQueueItem(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Hands the logged and previous totals to the monitor under this blender's id.
     */
    private void logAllTag(long time, long[] totals, long[] prevTotals) {
        MlanDac.getMonitor().logAllTag(this.bKey.getId(), time, totals, prevTotals);
    }

    /**
     * Prints a time-stamped state message for this blender. The on-line case also triggers the
     * monitor's daily tag check and appends the chip version.
     */
    void stateChange() {
        String msg = "(" + new Date() + ") ";
        boolean onLine = false;
        switch (bData.getState()) {
        case DISABLED:
            msg += getMsg("The following machine is LOCKED OFF LINE");
            break;
        case NOT_INIT:
            msg += getMsg("The following machine is NOT INITIALIZED");
            break;
        case OFF_LINE:
            msg += getMsg("The following machine is OFF LINE");
            break;
        case ON_LINE:
            onLine = true;
            msg += getMsg("The following machine is ON LINE");
            MlanDac.getMonitor().checkBlenderDailyTags(System.currentTimeMillis(), bKey.getId());
            break;
        default:
            msg += getMsg("The following machine is in some UNKNOWN state");
            break;
        }

        msg += " : " + bKey.getId();

        if (onLine)
            msg += " " + getMsg("WSB Chip Version") + ": " + version;

        G2Server.out.println(msg);
    }

    void shiftThruputArray() {
        sb.shiftThruputArray();
    }

    /**
     * Synchronized on this object, so record writes from the polling thread and from callers do
     * not interleave. Returns the data server's result code.
     */
    private synchronized int updateDB() {
        return this.dataServer.processRequest(clientId,
                                        0,
                                        DatabaseMethod.WRITE,
                                        this.bKey,
                                        this.bData, true);
    }

    /**
     * Looks up the recipe named in tag 1 under database code 8 and copies its material codes into
     * the record, with null codes treated as empty. It does nothing when the name is empty or
     * equals Recipe in any case, and returns false when the lookup fails. Returns true only if a
     * trimmed code differed.
     */
    private boolean refreshMatCodesFromRecipe() {
        String recipeName = bData.getTagValue(1).trim();
        boolean matCodesChanged = false;
        if (!recipeName.isEmpty() && !recipeName.equalsIgnoreCase("Recipe")) {
            WSBRecipeKey wsbRecipeKey = new WSBRecipeKey(recipeName);
            WSBRecipeData wsbRecipeData = new WSBRecipeData();
            int error = this.dataServer.processRequest(clientId, 8, DatabaseMethod.GET,
                                                       wsbRecipeKey, wsbRecipeData,
                                                       false);

            if (error != 0)
                return false;
            synchronized(bData) {
                for (int i = 0; i < 12; i++) {
                    String matCode = wsbRecipeData.getMatCode(i);
                    matCode = matCode == null ? "" : matCode;
                    if (!bData.getMatCode(i).trim().equals(matCode.trim())) {
                        bData.setMatCode(matCode, i);
                        matCodesChanged = true;
                    }
                }
            }
        }
        return matCodesChanged;
    }

    /**
     * The getters below read the shadow at call time.
     */
    long getCalculatedThruput() {
        return sb.getCalculatedThruput();
    }

    int getPTR() {
        return sb.getPTR();
    }

    int getAvgPTR() {
        return sb.getAvgPTR();
    }

    int getTargetPTR() {
        return sb.getTargetPTR();
    }

    int getCPL() {
        return sb.getCPL();
    }

    XCMode getXCMode() {
        return sb.getXCMode();
    }

    int getSysType() {
        return sb.getSysType();
    }

    int getSoftwareType() {
        return sb.getSoftwareType();
    }

    long getThruput() {
        return sb.getThruput();
    }

    long getTargetThruput() {
        return sb.getTargetThruput();
    }
    ECStatus getECStatus() {
        return sb.getECStatus();
    }

    int getRequestedRecipeNumber() {
        return sb.getRequestedRecipeNumber();
    }

    int getRecipeNum() {
        return sb.getRecipeNum();
    }

    MaterialType getHopperType(int index) {
        return sb.getHopperType(index);
    }

    short getHopperSetting(int index) {
        return sb.getHopperSetting(index);
    }

    int getPValue(String name) {
        return sb.getPValue(name);
    }

    long getSteadyRate() {
        return sb.getSteadyRate();
    }

    short getWeightUnits() {
        return sb.getWeightUnits();
    }

    boolean hasParameter(String name) {
        return sb.hasParameter(name);
    }

    /**
     * Looks up display text in message table 22.
     */
    private static String getMsg(String message) {
        return G2Server.getText((short) 22, message);
    }

    /**
     * Receives the blender id and the live queue list after every append.
     */
    public interface Listener {
        void update(short id, List<ResponseKey> keyList);
    }

}
