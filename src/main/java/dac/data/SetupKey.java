/*
 * Keys a setup value by its numeric id through IdKey. The int constructor is the no-argument one
 * followed by setId.
 */
package dac.data;

/**
 * The key of a setup value (table 7): its id. Ids used: 1 date format, 4 weight units, 5 end of
 * day (minutes after midnight), 21 activity retention (days; 0 off, -1 keep all),
 * SetupData.ACTIVITY_BG and ACTIVITY_FG.
 */
public class SetupKey extends IdKey {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 1;

    public SetupKey() {
        super(CURRENT_VERSION);
    }

    public SetupKey(int id) {
        this();
        setId(id);
    }
}
