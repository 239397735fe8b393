package dac.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** The key of a blender recipe (table 8): its name, kept at 20 characters. */
public class WSBRecipeKey extends Key {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 1;
    public static final int NAME_WIDTH = 20;

    private String name = "";

    public WSBRecipeKey() {
        super(CURRENT_VERSION);
    }

    public WSBRecipeKey(String name) {
        this();
        this.name = name;
    }

    /** The name as stored, padded with spaces. */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        writeString(out, name, NAME_WIDTH);
    }

    @Override
    public void read(DataInput in) throws IOException {
        name = readString(in, NAME_WIDTH);
    }
}
