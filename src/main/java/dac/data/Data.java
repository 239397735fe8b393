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
 * The data of a record. Each subclass writes and reads its own fields for its
 * version.
 */
public abstract class Data implements Serializable {
    private static final long serialVersionUID = 1L;

    private int version;

    protected Data(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /** Writes the fields of this data in the layout of its version. */
    public abstract void write(DataOutput out) throws IOException;

    /** Reads the fields of this data in the layout of its version. */
    public abstract void read(DataInput in) throws IOException;

    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        write(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    public void fromBytes(byte[] bytes) throws IOException {
        read(new DataInputStream(new ByteArrayInputStream(bytes)));
    }

    /** A new data of the same class and version holding the same fields. */
    public Data copy() {
        Data data = newInstance(getClass());
        data.setVersion(version);
        data.copyFrom(this);
        return data;
    }

    /** Takes every field of other, keeping this data's version. */
    public void copyFrom(Data other) {
        copyFields(other, this, Data.class);
    }

    static <T> T newInstance(Class<T> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Copies the instance fields that from and to share, below the given base
     * class; arrays are copied, not shared.
     */
    static void copyFields(Object from, Object to, Class<?> base) {
        for (Class<?> c = to.getClass(); c != base && c != null; c = c.getSuperclass()) {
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
