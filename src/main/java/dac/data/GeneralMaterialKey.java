package dac.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The key of a material (table 2): its code, kept at 20 characters. Every version has this
 * layout; the upgrade takes any file as version 3.
 */
public class GeneralMaterialKey extends Key {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 3;
    public static final int CODE_WIDTH = 20;

    private String matCode = "";

    public GeneralMaterialKey() {
        super(CURRENT_VERSION);
    }

    public String getMatCode() {
        return matCode;
    }

    public void setMatCode(String matCode) {
        this.matCode = matCode;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        writeString(out, matCode, CODE_WIDTH);
    }

    @Override
    public void read(DataInput in) throws IOException {
        matCode = readString(in, CODE_WIDTH);
    }
}
