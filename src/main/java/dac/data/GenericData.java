/*
 * Both write and read do nothing, so each record's data takes zero bytes and only the key tells
 * records apart.
 */
package dac.data;

import java.io.DataInput;
import java.io.DataOutput;

/** Data with no fields, for tables whose key holds the whole record. */
public class GenericData extends Data {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 1;

    public GenericData() {
        super(CURRENT_VERSION);
    }

    @Override
    public void write(DataOutput out) {
    }

    @Override
    public void read(DataInput in) {
    }
}
