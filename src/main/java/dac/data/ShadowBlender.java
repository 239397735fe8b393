/*
 * Mirrors one blender's state on the server, between the poll that reads the device and the code
 * that sends downloads to it. Poll setters compare with the held value and, on a change, add a
 * field code to updatedFields. After a post, clearUpdatedFields empties that list and snapshots
 * thruput, steady rate and TCV for the compare methods. Download methods keep a backup and mark
 * the value sent until clearFlag, resetPNameFlag or a restore. Accessors synchronize on the
 * instance, so poll and download threads see one state.
 */
package dac.data;

import com.maguire.gg.common.DeviceType;
import com.maguire.gg.common.MaterialType;
import com.maguire.gg.common.XCMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The server's mirror of one blender, filled by its poll and posted to listeners under code 123.
 *
 * Each change is noted as an updated field: 5 software type, 6 alarm, 7 steady rate, 9 thruput,
 * 11 voltage (TCV), 12 weight units, 14 parameter value, 15 recipe, 16 operator, 17 work order,
 * and for hoppers (mask << 16) | 1 (settings) or | 2 (types), bit i for hopper i. The rate and
 * voltage comparisons are against the values of the last post (clearUpdatedFields).
 *
 * Change flags mark a value sent that the blender has not taken yet, so the poll leaves it alone:
 * 1 hopper settings, 2 recipe hoppers (taken with 15), 9 thruput, 15 recipe, 22 yield. Each send
 * keeps a backup that its restore puts back; a restore also clears the send's flag.
 */
public class ShadowBlender extends Data {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 1;
    /**
     * Size of every hopper array and width of the hopper masks: bits 0 to 11, which fit the short
     * that the check methods return.
     */
    private static final int HOPPERS = 12;

    private short id;
    private DeviceType deviceType = DeviceType.WSB;
    /**
     * Holds field codes in order of first change, each code once. Hopper codes share one packed
     * entry per kind.
     */
    private List<Integer> updatedFields = new ArrayList<>();
    /** Bit n = change flag n. */
    private int changeFlags;

    private int recipeNum;
    private int recipeBackup;
    private int requestedRecipe;
    /**
     * Set by sendRecipeNumber. Cleared by restoreRecipeNum or clearIgnoreDiffFlag, which also drop
     * the echo arrays.
     */
    private boolean ignoreDiff;
    private boolean recipeConfirmPending;
    /**
     * The hoppers a recipe download sent, null when none is awaited. While set, a polled hopper
     * that changes to the echoed value is marked confirmed.
     */
    private MaterialType[] echoTypes;
    private short[] echoSettings;
    /**
     * Hoppers confirmed since the last post, bit i for hopper i; clearUpdatedFields zeroes both
     * masks.
     */
    private int typeConfirm;
    private int settingConfirm;

    private MaterialType[] hopperTypes = new MaterialType[HOPPERS];
    private short[] hopperSettings = new short[HOPPERS];
    private short[] hopperSettingsBackup = new short[HOPPERS];
    private int operatorNum;
    private int workOrdNum;

    private long thruput;
    private long thruputBackup;
    private long targetThruput;
    private long steadyRate;
    /**
     * The last ten steady rates, newest at index 0. rateCount says how many are filled, from 0 up
     * to 10.
     */
    private long[] rateHistory = new long[10];
    private int rateCount;
    /**
     * Values as of the last clearUpdatedFields, the baseline for the getCompare methods.
     */
    private long postedThruput;
    private long postedSteadyRate;
    private int postedVoltage;

    private ECStatus ecStatus = new ECStatus((byte) 0);
    private double yield;
    private long yieldBackup;
    private double yieldTarget;
    private int sysType;
    private int softwareType;
    private int runState;
    private int alarm;
    private int keypad;
    private int ptr;
    private int avgPTR;
    private int ptrBackup;
    private int targetPTR;
    private int ptrAccTime;
    private int ptrAccError;
    private XCMode xcMode = XCMode.NONE;
    private int batchWeight;
    private int currentPortion;
    private int accumulatedTotal;
    private int batchCount;
    private short weightUnits;

    /**
     * Insertion order is kept, so names stay in the order addPName first saw them.
     */
    private Map<String, Integer> params = new LinkedHashMap<>();
    /**
     * Holds the value before each sendPValue, for restorePValue.
     */
    private Map<String, Integer> paramBackup = new HashMap<>();
    /**
     * Names sent but not yet marked done by resetPNameFlag or restorePValue; setPValue leaves
     * these alone.
     */
    private Set<String> pendingParams = new HashSet<>();
    private int tcvBackup;
    private int paramValue;

    private long[] totals = new long[HOPPERS];
    private int cycles;
    private long cycleTime;

    public ShadowBlender() {
        super(CURRENT_VERSION);
        // Hoppers start as OFF rather than null, so the first polled types compare against OFF.
        Arrays.fill(hopperTypes, MaterialType.OFF);
    }

    public ShadowBlender(short id) {
        this();
        this.id = id;
    }

    public short getId() {
        return id;
    }

    public synchronized DeviceType getDeviceType() {
        return deviceType;
    }

    public synchronized void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    // ---- updated fields and change flags

    public synchronized int getUpdatedFieldCount() {
        return updatedFields.size();
    }

    public synchronized int getUpdatedField(int index) {
        return updatedFields.get(index);
    }

    public synchronized void addUpdatedField(int field) {
        // contains keeps each code once per post, however often the value changes.
        if (!updatedFields.contains(field)) {
            updatedFields.add(field);
        }
    }

    /** Adds hoppers to the packed field of that kind (1 settings, 2 types). */
    private void addHopperField(int mask, int kind) {
        // Finds the entry whose low 16 bits equal this kind and ORs the hoppers into its high
        // bits, or else appends a new entry. Example: setting changes on hopper 0 and then hopper
        // 3 give 0x10001 and then 0x90001. Plain codes such as 15 never match, since their low
        // bits are not 1 or 2. Only synchronized methods call this.
        for (int i = 0; i < updatedFields.size(); i++) {
            if ((updatedFields.get(i) & 0xFFFF) == kind) {
                updatedFields.set(i, updatedFields.get(i) | (mask << 16));
                return;
            }
        }
        updatedFields.add((mask << 16) | kind);
    }

    /** Ends a post: the next changes compare with the values now held. */
    public synchronized void clearUpdatedFields() {
        updatedFields.clear();
        typeConfirm = 0;
        settingConfirm = 0;
        // Snapshots for getCompareThroughput, getCompareSteadyRate and getCompareVoltage; TCV
        // reads 0 when that parameter is unknown.
        postedThruput = thruput;
        postedSteadyRate = steadyRate;
        postedVoltage = getPValue("TCV");
    }

    public synchronized boolean getChangeFlag(int flag) {
        // Flags are bit numbers 0 to 31 of one int.
        return (changeFlags & (1 << flag)) != 0;
    }

    /** Marks a sent value taken; the recipe (15) takes its hoppers (2) with it. */
    public synchronized void clearFlag(int flag) {
        changeFlags &= ~(1 << flag);
        // Clearing 15 also clears 2, since the recipe's hoppers arrive with it.
        if (flag == 15) {
            changeFlags &= ~(1 << 2);
        }
    }

    private void setFlag(int flag) {
        changeFlags |= 1 << flag;
    }

    // ---- recipe

    public synchronized int getRecipeNum() {
        return recipeNum;
    }

    public synchronized int getRequestedRecipeNumber() {
        return requestedRecipe;
    }

    /** The recipe read at connection, not a change. */
    public synchronized void initRecipeNum(int recipe) {
        recipeNum = recipe;
        requestedRecipe = recipe;
    }

    /**
     * A recipe download: the recipe is shown at once, its echo from the blender is awaited
     * (differences ignored until then) and flag 15 is set.
     */
    public synchronized void sendRecipeNumber(int recipe) {
        // The backup is the recipe held before this send, so a second send before a restore makes
        // the first sent number the backup. Example: recipe 3, send 5, send 7, then restore gives
        // 5.
        recipeBackup = recipeNum;
        recipeNum = recipe;
        requestedRecipe = recipe;
        ignoreDiff = true;
        setFlag(15);
    }

    /** The download failed: the previous recipe is back and nothing is awaited. */
    public synchronized void restoreRecipeNum() {
        recipeNum = recipeBackup;
        requestedRecipe = recipeBackup;
        ignoreDiff = false;
        echoTypes = null;
        echoSettings = null;
        clearFlag(15);
    }

    /** The hoppers a download sends; the poll leaves the hoppers alone until it is taken. */
    public synchronized void setPendingRecipeEcho(short[] settings, MaterialType[] types) {
        // Copies are taken, so later changes to the caller's arrays do not alter what counts as
        // the echo.
        echoSettings = settings.clone();
        echoTypes = types.clone();
        setFlag(2);
    }

    /** The recipe the blender reports, no download awaited: true (field 15) when it is new. */
    public synchronized boolean requestRecipeNumber(int recipe) {
        // An unchanged number posts nothing and returns false.
        if (recipe == recipeNum) {
            return false;
        }
        recipeNum = recipe;
        requestedRecipe = recipe;
        addUpdatedField(15);
        return true;
    }

    /**
     * The recipe the blender reports while a download is awaited: true when it is the one sent,
     * which is then posted (field 15) as confirmed.
     */
    public synchronized boolean compareRequestRecipeNumber(int recipe) {
        // Any other number is ignored and recipeNum stays as sent, so a different number reported
        // while waiting is not posted.
        if (recipe != requestedRecipe) {
            return false;
        }
        recipeNum = recipe;
        // Stays true until clearRecipeConfirmPending.
        recipeConfirmPending = true;
        addUpdatedField(15);
        return true;
    }

    public synchronized boolean getIgnoreDiffFlag() {
        return ignoreDiff;
    }

    public synchronized void clearIgnoreDiffFlag() {
        ignoreDiff = false;
        // Dropping the echoes ends confirmation marking; flag 15 is left for clearFlag.
        echoTypes = null;
        echoSettings = null;
    }

    public synchronized boolean getRecipeConfirmPending() {
        return recipeConfirmPending;
    }

    public synchronized void clearRecipeConfirmPending() {
        recipeConfirmPending = false;
    }

    // ---- hoppers

    public synchronized MaterialType getHopperType(int hopper) {
        return hopperTypes[hopper];
    }

    public synchronized MaterialType[] getHopperTypes() {
        // Returns a copy, so callers cannot change the mirror's array.
        return hopperTypes.clone();
    }

    public synchronized short getHopperSetting(int hopper) {
        return hopperSettings[hopper];
    }

    public synchronized short[] getHopperSettings() {
        return hopperSettings.clone();
    }

    /** The types read from the blender; the changed hoppers are posted. */
    public synchronized void setHopperTypes(MaterialType[] types) {
        // types needs at least 12 entries; a shorter array throws ArrayIndexOutOfBoundsException.
        int mask = checkHopperTypes(types);
        if (mask != 0) {
            for (int i = 0; i < HOPPERS; i++) {
                // A changed hopper counts as confirmed only when its new type equals the echoed
                // one.
                if (echoTypes != null && (mask & (1 << i)) != 0 && echoTypes[i] == types[i]) {
                    typeConfirm |= 1 << i;
                }
            }
            // Keeps its own copy, so the caller's array can be reused.
            hopperTypes = types.clone();
            addHopperField(mask, 2);
        }
    }

    /** The settings read from the blender; the changed hoppers are posted. */
    public synchronized void setHopperSettings(short[] settings) {
        int mask = checkHopperSettings(settings);
        if (mask != 0) {
            for (int i = 0; i < HOPPERS; i++) {
                // Example: hopper 2 holds setting 400, the echo says 500 and the poll reads 500,
                // so bit 2 goes into the mask and into settingConfirm. A poll reading 450 would
                // post the change unconfirmed.
                if (echoSettings != null && (mask & (1 << i)) != 0 && echoSettings[i] == settings[i]) {
                    settingConfirm |= 1 << i;
                }
            }
            hopperSettings = settings.clone();
            addHopperField(mask, 1);
        }
    }

    /** One hopper's setting; with send, a download (flag 1) whose restore puts all back. */
    public synchronized void setHopperSetting(int hopper, short setting, boolean send) {
        if (send) {
            // The whole array is backed up before the change, so restoreHopperSettings puts back
            // every hopper. The flag is set even when the setting is unchanged.
            hopperSettingsBackup = hopperSettings.clone();
            setFlag(1);
        }
        if (hopperSettings[hopper] != setting) {
            hopperSettings[hopper] = setting;
            // Posts just this hopper, merged into the packed settings entry.
            addHopperField(1 << hopper, 1);
        }
    }

    public synchronized void restoreHopperSettings() {
        // Goes through setHopperSettings, so the restored hoppers are posted as changes, and this
        // happens before clearFlag(1).
        setHopperSettings(hopperSettingsBackup);
        clearFlag(1);
    }

    /** Bit i set where types[i] differs from hopper i. */
    public synchronized short checkHopperTypes(MaterialType[] types) {
        int mask = 0;
        for (int i = 0; i < HOPPERS; i++) {
            if (types[i] != hopperTypes[i]) {
                mask |= 1 << i;
            }
        }
        return (short) mask;
    }

    /** Bit i set where settings[i] differs from hopper i. */
    public synchronized short checkHopperSettings(short[] settings) {
        int mask = 0;
        for (int i = 0; i < HOPPERS; i++) {
            if (settings[i] != hopperSettings[i]) {
                mask |= 1 << i;
            }
        }
        return (short) mask;
    }

    /** Bit i set where xtSettings[i] differs from the XT of hopper i + 1; an XT of 0 counts as 1. */
    public synchronized short checkXtSettings(int[] xtSettings) {
        int mask = 0;
        for (int i = 0; i < HOPPERS; i++) {
            // Math.max treats 0 and negatives as 1, so a stored 0 against 1 is no change, while 2
            // against 0 is. Index i is compared with hopper i + 1, since the XT hoppers are
            // numbered from 1.
            if (Math.max(xtSettings[i], 1) != Math.max(getXtSetting(i + 1), 1)) {
                mask |= 1 << i;
            }
        }
        return (short) mask;
    }

    /** True when hopper's posted type change is the download's echo. */
    public synchronized boolean isHopperTypeConfirm(int hopper) {
        return (typeConfirm & (1 << hopper)) != 0;
    }

    public synchronized boolean isHopperSettingConfirm(int hopper) {
        return (settingConfirm & (1 << hopper)) != 0;
    }

    /** The XT parameter of hopper 1 to 12 (1XT ... CXT), 0 when not known. */
    public synchronized int getXtSetting(int hopper) {
        // %X formats the number in upper-case hex, so hopper 10 reads parameter AXT and hopper 12
        // reads CXT.
        return getPValue(String.format("%XXT", hopper));
    }

    public synchronized int[] getXtSettings() {
        int[] xt = new int[HOPPERS];
        for (int i = 0; i < HOPPERS; i++) {
            xt[i] = getXtSetting(i + 1);
        }
        return xt;
    }

    // ---- operator and work order

    public synchronized int getOperatorNum() {
        return operatorNum;
    }

    public synchronized void setOperatorNum(int operator) {
        // Only a different number posts field 16; putOperatorNum sets the value without posting.
        if (operator != operatorNum) {
            operatorNum = operator;
            addUpdatedField(16);
        }
    }

    /** The operator read at connection, not a change. */
    public synchronized void putOperatorNum(int operator) {
        operatorNum = operator;
    }

    public synchronized int getWorkOrdNum() {
        return workOrdNum;
    }

    public synchronized void setWorkOrdNum(int workOrder) {
        if (workOrder != workOrdNum) {
            workOrdNum = workOrder;
            addUpdatedField(17);
        }
    }

    public synchronized void putWorkOrdNum(int workOrder) {
        workOrdNum = workOrder;
    }

    // ---- rates

    public synchronized long getThruput() {
        return thruput;
    }

    public synchronized void setThruput(long value) {
        if (value != thruput) {
            thruput = value;
            addUpdatedField(9);
        }
    }

    /** A thruput download: shown at once, flag 9 until the blender takes it. */
    public synchronized void sendThruput(long value) {
        // The backup is taken before setThruput, which posts field 9 only when the value differs;
        // the flag is set either way.
        thruputBackup = thruput;
        setThruput(value);
        setFlag(9);
    }

    public synchronized void restoreThruput() {
        // Restoring also posts field 9 if the value moves back.
        setThruput(thruputBackup);
        clearFlag(9);
    }

    public synchronized long getTargetThruput() {
        return targetThruput;
    }

    public synchronized void setTargetThruput(long value) {
        targetThruput = value;
    }

    /** Sign of the thruput's change since the last post. */
    public synchronized int getCompareThroughput() {
        // Returns -1, 0 or 1 against the thruput at the last post.
        return Long.compare(thruput, postedThruput);
    }

    public synchronized long getSteadyRate() {
        return steadyRate;
    }

    public synchronized void setSteadyRate(long value) {
        if (value != steadyRate) {
            steadyRate = value;
            addUpdatedField(7);
        }
    }

    public synchronized int getCompareSteadyRate() {
        return Long.compare(steadyRate, postedSteadyRate);
    }

    /** Takes the steady rate into the history the average is made of. */
    public synchronized void shiftThruputArray() {
        // Moves entries 0 to 8 up one place, dropping the oldest at 9, then puts the current
        // steady rate first; rateCount stops at 10.
        System.arraycopy(rateHistory, 0, rateHistory, 1, rateHistory.length - 1);
        rateHistory[0] = steadyRate;
        rateCount = Math.min(rateCount + 1, rateHistory.length);
    }

    /** The average of the steady rates shifted in, the steady rate before any. */
    public synchronized long getCalculatedThruput() {
        if (rateCount == 0) {
            return steadyRate;
        }
        long sum = 0;
        for (int i = 0; i < rateCount; i++) {
            sum += rateHistory[i];
        }
        // Integer division truncates: a history of 10 and 11 gives 10.
        return sum / rateCount;
    }

    public synchronized ECStatus getECStatus() {
        return ecStatus;
    }

    public synchronized void setECStatus(byte value) {
        // Replaces the object rather than changing it, so a reference a caller got earlier still
        // points at the previous object.
        ecStatus = new ECStatus(value);
    }

    // ---- yield

    public synchronized void setYield(long value) {
        // Stores the value without comparing or posting; setYieldExtended is the one that reports
        // changes.
        yield = value;
    }

    /** True when the yield changed. */
    public synchronized boolean setYieldExtended(double value) {
        // Exact double comparison, so any difference in the fraction counts.
        boolean changed = value != yield;
        yield = value;
        return changed;
    }

    public synchronized void setYieldTarget(double value) {
        yieldTarget = value;
    }

    /** A yield download: the value to send, flag 22 until restoreYield. True when it differs. */
    public synchronized boolean sendYield(long value) {
        // yieldBackup holds the value to send, not the old yield, and the comparison widens value
        // to double. The result says whether a send would change anything.
        yieldBackup = value;
        setFlag(22);
        return value != yield;
    }

    public synchronized long getYieldBackup() {
        return yieldBackup;
    }

    /** Ends a yield download; the poll reads the yield again. */
    public synchronized void restoreYield() {
        // The cast truncates: a yield of 12.7 leaves 12 here.
        yieldBackup = (long) yield;
        clearFlag(22);
    }

    // ---- line speed (PTR) and extrusion control

    public synchronized void setTakeoffSpeed(int ptr, int avgPTR) {
        this.ptr = ptr;
        this.avgPTR = avgPTR;
    }

    public synchronized int getPTR() {
        return ptr;
    }

    public synchronized int getAvgPTR() {
        return avgPTR;
    }

    /** A line speed download: the value to send. True when it differs. */
    public synchronized boolean sendPTR(int value) {
        // Same pattern as sendYield: ptrBackup carries the value to send, and restorePTR resets it
        // to the polled speed.
        ptrBackup = value;
        return value != ptr;
    }

    public synchronized int getPTRBackup() {
        return ptrBackup;
    }

    /** Ends a line speed download; the poll reads the speed again. */
    public synchronized void restorePTR() {
        ptrBackup = ptr;
    }

    public synchronized int getTargetPTR() {
        return targetPTR;
    }

    public synchronized void setTargetPTR(int value) {
        targetPTR = value;
    }

    public synchronized void setPTRAccTime(int value) {
        ptrAccTime = value;
    }

    public synchronized void setPTRAccError(int value) {
        ptrAccError = value;
    }

    public synchronized XCMode getXCMode() {
        return xcMode;
    }

    /** The mode as read from the blender. */
    public synchronized XCMode getXCModeRaw() {
        return xcMode;
    }

    public synchronized void setXCMode(XCMode mode) {
        xcMode = mode;
    }

    public synchronized int getCPL() {
        return getPValue("CPL");
    }

    // ---- voltage (TCV) and parameters

    public synchronized int getTCV() {
        return getPValue("TCV");
    }

    public synchronized int getVoltage() {
        return getPValue("TCV");
    }

    /** A voltage download: shown at once, put back by restoreTCV. True when it differs. */
    public synchronized boolean sendTCV(int value) {
        // tcvBackup is 0 when TCV is unknown, and in that case the put adds TCV to the parameters.
        tcvBackup = getTCV();
        params.put("TCV", value);
        return value != tcvBackup;
    }

    public synchronized void restoreTCV() {
        params.put("TCV", tcvBackup);
    }

    public synchronized int getCompareVoltage() {
        // Compares against postedVoltage, the TCV at the last clearUpdatedFields.
        return Integer.compare(getVoltage(), postedVoltage);
    }

    public synchronized void clearParameters() {
        // Also drops backups and pending marks, so an unfinished send can no longer be restored.
        params.clear();
        paramBackup.clear();
        pendingParams.clear();
    }

    public synchronized void addPName(String name) {
        // putIfAbsent keeps a value already read.
        params.putIfAbsent(name, 0);
    }

    public synchronized boolean hasParameter(String name) {
        return params.containsKey(name);
    }

    /** The parameter's value, 0 when not known. */
    public synchronized int getPValue(String name) {
        return params.getOrDefault(name, 0);
    }

    /** True when the value is new; a value still to be sent is kept. */
    public synchronized boolean setPValue(String name, int value) {
        // A name with a send pending ignores the polled value and reports no change.
        if (pendingParams.contains(name)) {
            return false;
        }
        // Map.put returns the previous value, or null for a new name, so the first value for a
        // name always counts as new. Example: with 230 held, a poll of 230 gives false and a poll
        // of 240 gives true.
        return !Objects.equals(params.put(name, value), value);
    }

    /** Posts a polled parameter change: TCV as the voltage (11), others as field 14. */
    public synchronized void updatePValue(String name) {
        // TCV changes post the voltage code 11. Any other name sets paramValue and posts 14, so
        // one post carries only the last such parameter's value.
        if (name.equals("TCV")) {
            addUpdatedField(11);
        } else {
            paramValue = getPValue(name);
            addUpdatedField(14);
        }
    }

    public synchronized int getParamValue() {
        return paramValue;
    }

    /** A parameter download: shown at once, pending until sent. False for an unknown name. */
    public synchronized boolean sendPValue(String name, int value) {
        if (!hasParameter(name)) {
            return false;
        }
        // Backs up the shown value, then shows the new one; the pending mark keeps polls from
        // replacing it.
        paramBackup.put(name, getPValue(name));
        params.put(name, value);
        pendingParams.add(name);
        return true;
    }

    public synchronized boolean getPNameFlag(String name) {
        return pendingParams.contains(name);
    }

    public synchronized void resetPNameFlag(String name) {
        // The send is done: the value stays, and polls may update it again.
        pendingParams.remove(name);
    }

    public synchronized void restorePValue(String name) {
        // Falls back to 0 when no backup exists.
        params.put(name, paramBackup.getOrDefault(name, 0));
        pendingParams.remove(name);
    }

    // ---- type, status, units, batch

    public synchronized int getSysType() {
        return sysType;
    }

    public synchronized void setSysType(int type) {
        sysType = type;
    }

    /** The software type; 12 and 4 are the hopper counts. */
    public synchronized int getSoftwareType() {
        return softwareType;
    }

    public synchronized void setSoftwareType(int type) {
        if (type != softwareType) {
            softwareType = type;
            addUpdatedField(5);
        }
    }

    /** status: run state, alarm bits, keypad lock, as Device.getStatus reads them. */
    public synchronized void setStatus(int[] status, String version) {
        // status needs at least three entries, and only an alarm change posts field 6.
        runState = status[0];
        keypad = status[2];
        if (status[1] != alarm) {
            alarm = status[1];
            addUpdatedField(6);
        }
    }

    public synchronized int getAlarm() {
        return alarm;
    }

    public synchronized short getWeightUnits() {
        return weightUnits;
    }

    public synchronized void setWeightUnits(short units) {
        if (units != weightUnits) {
            weightUnits = units;
            addUpdatedField(12);
        }
    }

    public synchronized void setBatchWeight(int value) {
        batchWeight = value;
    }

    public synchronized void setCurrentPortion(int value) {
        currentPortion = value;
    }

    public synchronized void setAccumulatedTotal(int value) {
        accumulatedTotal = value;
    }

    public synchronized void setBatchCount(int value) {
        batchCount = value;
    }

    // ---- totals and cycles

    public synchronized long getTotal(int hopper) {
        return totals[hopper];
    }

    public synchronized void setTotal(int hopper, long total) {
        // hopper runs from 0 to 11.
        totals[hopper] = total;
    }

    public synchronized long[] getTotals() {
        return totals.clone();
    }

    public synchronized void setTotals(long[] values) {
        totals = values.clone();
    }

    public synchronized int getCycles() {
        return cycles;
    }

    /** True when the cycle count changed. */
    public synchronized boolean setCycles(int count) {
        // Stores the count either way and reports whether it differed.
        boolean changed = count != cycles;
        cycles = count;
        return changed;
    }

    public synchronized long getCycleTime() {
        return cycleTime;
    }

    public synchronized void setCycleTime(long time) {
        cycleTime = time;
    }

    // ---- storage and transfer

    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        // Locking here keeps default serialization from reading fields while another thread
        // changes them.
        out.defaultWriteObject();
    }

    /** The whole mirror, serialized. */
    @Override
    public synchronized void write(DataOutput out) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream is closed before size is read, so its buffered data is flushed into bytes and
        // the length matches what follows.
        try (ObjectOutputStream objects = new ObjectOutputStream(bytes)) {
            objects.writeObject(this);
        }
        // Layout: a four-byte length, then the serialized object.
        out.writeInt(bytes.size());
        out.write(bytes.toByteArray());
    }

    @Override
    public synchronized void read(DataInput in) throws IOException {
        // Reads exactly the length that write put down; a negative length throws
        // NegativeArraySizeException.
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        try (ObjectInputStream objects = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            // The stream must hold a ShadowBlender, or the cast throws ClassCastException; the
            // object read is handed to copyFrom.
            copyFrom((ShadowBlender) objects.readObject());
        } catch (ClassNotFoundException e) {
            // A missing class is reported as IOException, the only checked exception this method
            // declares.
            throw new IOException(e);
        }
    }
}
