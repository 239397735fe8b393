/*
 * Text records add no fields to TextData and stay at version 1.
 */
package dac.data;

/** A record of texts (table 9). */
public class LanguageData extends TextData {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 1;

    public LanguageData() {
        super(CURRENT_VERSION);
    }
}
