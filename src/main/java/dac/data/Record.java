/*
 * Base of every key and data record: it holds the layout version, and subclasses read and write
 * their fields for that version through DataInput and DataOutput. toBytes and fromBytes run those
 * same methods over in-memory streams, so a record's byte form is exactly what write produces.
 * copyRecord makes a field-by-field duplicate by reflection, through the no-argument constructor
 * and copyFields.
 */
package dac.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * What keys and data share: a version, and the fields each subclass writes
 * and reads in the layout of that version.
 */
abstract class Record implements Serializable {
    private static final long serialVersionUID = 1L;

    private int version;

    Record(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /** Writes the fields in the layout of the version. */
    public abstract void write(DataOutput out) throws IOException;

    /** Reads the fields in the layout of the version. */
    public abstract void read(DataInput in) throws IOException;

    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // No length or version is written, so fromBytes must be called on a record already set to
        // the version the bytes were written in.
        write(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    public void fromBytes(byte[] bytes) throws IOException {
        read(new DataInputStream(new ByteArrayInputStream(bytes)));
    }

    /** A new record of the same class and version holding the same fields. */
    Record copyRecord() {
        // Needs a no-argument constructor that reflection can call; otherwise the failure surfaces
        // as IllegalStateException.
        Record copy = newInstance(getClass());
        // The version is set here because copyFields never touches it.
        copy.setVersion(version);
        copyFields(this, copy);
        return copy;
    }

    static <T> T newInstance(Class<T> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Copies the instance fields that from and to share, below Key or Data;
     * arrays are copied, not shared. The version of to stays.
     */
    static void copyFields(Record from, Record to) {
        // Walks from the class of to up toward Key or Data and stops there, so fields of those
        // classes and of Record, version included, are never copied. A class that from does not
        // extend is skipped.
        for (Class<?> c = to.getClass(); c != Key.class && c != Data.class; c = c.getSuperclass()) {
            if (!c.isInstance(from)) {
                continue;
            }
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                try {
                    f.setAccessible(true);
                    Object value = f.get(from);
                    // The copy goes one level deep: the array is new, but its elements are the
                    // same references in both records. Non-array objects, such as lists and maps,
                    // are shared as well.
                    if (value != null && value.getClass().isArray()) {
                        int length = Array.getLength(value);
                        Object copy = Array.newInstance(value.getClass().getComponentType(), length);
                        System.arraycopy(value, 0, copy, 0, length);
                        value = copy;
                    }
                    f.set(to, value);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
