package dac.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** The key of a user (table 10): the user id, kept at 20 characters. */
public class SecurityKey extends Key {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = SecurityData.CURRENT_VERSION;
    public static final int USER_WIDTH = 20;

    private String userId = "";

    public SecurityKey() {
        super(CURRENT_VERSION);
    }

    public SecurityKey(String userId) {
        this();
        this.userId = userId;
    }

    /** The user id as stored, padded with spaces. */
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        writeString(out, userId, USER_WIDTH);
    }

    @Override
    public void read(DataInput in) throws IOException {
        userId = readString(in, USER_WIDTH);
    }
}
