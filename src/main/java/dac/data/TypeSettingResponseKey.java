/*
 * Carries a recipe download as a response key: twelve hopper type and setting pairs, plus
 * operator, work order, three change masks and the recipe number. write appends these after
 * ResponseKey's own fields in a fixed order, and read consumes them in the same order, so the two
 * must change together. Types and settings live in arrays that the getters hand out directly, so
 * callers share them with the key.
 */
package dac.data;

import com.maguire.gg.common.MaterialType;
import dac.remote.RemoteClientId;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A queued recipe download (field 1): hopper types and settings, operator and work order (-1 for
 * none), and, for the activity log, who asked, the recipe number and the masks of the hoppers that
 * change.
 */
public class TypeSettingResponseKey extends ResponseKey {
    private static final long serialVersionUID = 1L;

    /**
     * Sized for twelve hoppers; write and read always handle exactly twelve entries, whatever
     * length is set.
     */
    private MaterialType[] types = new MaterialType[12];
    private short[] settings = new short[12];
    private int operatorNum = -1;
    private int workOrderNum = -1;
    /**
     * write and read leave this field out of the stream.
     */
    private RemoteClientId requestClient;
    private short typeChangeFlags;
    private short settingChangeFlags;
    private short xtChangeFlags;
    private int attemptedRecipe;

    public TypeSettingResponseKey() {
        this("");
    }

    public TypeSettingResponseKey(String sourcePage) {
        this(sourcePage, 1);
    }

    /**
     * Package-private so a subclass can choose its own field number, as the XT key does with 7.
     */
    TypeSettingResponseKey(String sourcePage, int field) {
        super(sourcePage, field);
    }

    public MaterialType[] getTypes() {
        return types;
    }

    public void setTypes(MaterialType[] types) {
        this.types = types;
    }

    public short[] getSettings() {
        return settings;
    }

    public void setSettings(short[] settings) {
        this.settings = settings;
    }

    public int getOperatorNum() {
        return operatorNum;
    }

    public void setOperatorNum(int operatorNum) {
        this.operatorNum = operatorNum;
    }

    public int getWorkOrderNum() {
        return workOrderNum;
    }

    public void setWorkOrderNum(int workOrderNum) {
        this.workOrderNum = workOrderNum;
    }

    public RemoteClientId getRequestClient() {
        return requestClient;
    }

    public void setRequestClient(RemoteClientId requestClient) {
        this.requestClient = requestClient;
    }

    /**
     * The three masks are set together; write stores each one as a short after the work order.
     */
    public void setChangeFlags(short typeChangeFlags, short settingChangeFlags, short xtChangeFlags) {
        this.typeChangeFlags = typeChangeFlags;
        this.settingChangeFlags = settingChangeFlags;
        this.xtChangeFlags = xtChangeFlags;
    }

    public short getTypeChangeFlags() {
        return typeChangeFlags;
    }

    public short getSettingChangeFlags() {
        return settingChangeFlags;
    }

    public short getXtChangeFlags() {
        return xtChangeFlags;
    }

    public int getAttemptedRecipe() {
        return attemptedRecipe;
    }

    public void setAttemptedRecipe(int attemptedRecipe) {
        this.attemptedRecipe = attemptedRecipe;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        super.write(out);
        // Writes twelve pairs of one type byte and one setting short, 36 bytes in all. A missing
        // or null type writes 0, a short settings array writes 0 for the rest, and entries past
        // the twelfth are dropped.
        for (int i = 0; i < 12; i++) {
            out.writeByte(i < types.length && types[i] != null ? types[i].getValue() : 0);
            out.writeShort(i < settings.length ? settings[i] : 0);
        }
        out.writeInt(operatorNum);
        out.writeInt(workOrderNum);
        out.writeShort(typeChangeFlags);
        out.writeShort(settingChangeFlags);
        out.writeShort(xtChangeFlags);
        out.writeInt(attemptedRecipe);
    }

    @Override
    public void read(DataInput in) throws IOException {
        super.read(in);
        // Fresh arrays replace the old ones, so arrays a caller got from the getters are not
        // overwritten.
        types = new MaterialType[12];
        settings = new short[12];
        for (int i = 0; i < 12; i++) {
            // Each byte maps back through MaterialType.valueOf, including the 0 written for a
            // missing type.
            types[i] = MaterialType.valueOf(in.readByte());
            settings[i] = in.readShort();
        }
        operatorNum = in.readInt();
        workOrderNum = in.readInt();
        typeChangeFlags = in.readShort();
        settingChangeFlags = in.readShort();
        xtChangeFlags = in.readShort();
        attemptedRecipe = in.readInt();
    }
}
