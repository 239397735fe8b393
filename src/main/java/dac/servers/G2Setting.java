/*
 * Holds the immutable result of a recipe send: the success flag and three change masks, with the
 * XT mask set to 0 when the three-argument constructor is used.
 */
package dac.servers;

/**
 * What a recipe send hands back: whether it was queued and the masks of the hoppers (and XT
 * values) it changes.
 */
class G2Setting {
    final boolean result;
    final short typesChangeFlag;
    final short settingsChangeFlag;
    final short xtChangeFlag;

    G2Setting(boolean result, short typesChangeFlag, short settingsChangeFlag) {
        this(result, typesChangeFlag, settingsChangeFlag, (short) 0);
    }

    G2Setting(boolean result, short typesChangeFlag, short settingsChangeFlag, short xtChangeFlag) {
        this.result = result;
        this.typesChangeFlag = typesChangeFlag;
        this.settingsChangeFlag = settingsChangeFlag;
        this.xtChangeFlag = xtChangeFlag;
    }
}
