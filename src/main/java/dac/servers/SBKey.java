/*
 * Key holding only the blender id, set in the inherited id field.
 */
package dac.servers;

import dac.data.ActionKey;

/** The key of a shadow snapshot (table 381): the blender id. */
public class SBKey extends ActionKey {
    private static final long serialVersionUID = 1L;

    public SBKey() {
    }

    public SBKey(short id) {
        this.id = id;
    }
}
