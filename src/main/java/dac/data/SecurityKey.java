/*
 * Keys a user's privileges by user id, stored as the NameKey name, on the same version as
 * SecurityData so the pair share layout changes.
 */
package dac.data;

/** The key of a user (table 10): the user id. */
public class SecurityKey extends NameKey {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = SecurityData.CURRENT_VERSION;

    public SecurityKey() {
        this("");
    }

    public SecurityKey(String userId) {
        super(CURRENT_VERSION, userId);
    }

    public String getUserId() {
        return getName();
    }
}
