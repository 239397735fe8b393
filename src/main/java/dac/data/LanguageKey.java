/*
 * Text keys add nothing to IdKey's number and stay at version 1.
 */
package dac.data;

/** The key of texts (table 9). */
public class LanguageKey extends IdKey {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 1;

    public LanguageKey() {
        super(CURRENT_VERSION);
    }
}
