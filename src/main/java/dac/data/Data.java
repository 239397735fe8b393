/*
 * Base for record data. copy and copyFrom rely on Record's copyRecord and copyFields, while
 * subclasses supply write and read.
 */
package dac.data;

/**
 * The data of a record. Each subclass writes and reads its own fields for its
 * version.
 */
public abstract class Data extends Record {
    private static final long serialVersionUID = 1L;

    protected Data(int version) {
        super(version);
    }

    /** A new data of the same class and version holding the same fields. */
    public Data copy() {
        return (Data) copyRecord();
    }

    /** Takes every field of other, keeping this data's version. */
    public void copyFrom(Data other) {
        copyFields(other, this);
    }
}
