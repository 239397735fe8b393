/*
 * Holds a recipe number and twelve hopper material codes, streamed as one long followed by twelve
 * UTF strings in hopper order.
 */
package dac.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** A blender recipe (table 8): its number and the material code of each of twelve hoppers. */
public class WSBRecipeData extends Data {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 1;

    private long num;
    private String[] matCode = new String[12];

    public WSBRecipeData() {
        super(CURRENT_VERSION);
        // Blank codes let write run before every hopper is set, since writeUTF throws on null.
        java.util.Arrays.fill(matCode, "");
    }

    public long getNum() {
        return num;
    }

    public void setNum(long num) {
        this.num = num;
    }

    /**
     * hopper runs from 0 to 11; any other index throws ArrayIndexOutOfBoundsException.
     */
    public String getMatCode(int hopper) {
        return matCode[hopper];
    }

    public void setMatCode(String code, int hopper) {
        matCode[hopper] = code;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeLong(num);
        for (String code : matCode) {
            out.writeUTF(code);
        }
    }

    @Override
    public void read(DataInput in) throws IOException {
        num = in.readLong();
        // Fills the existing array in place with exactly twelve entries, matching write.
        for (int i = 0; i < matCode.length; i++) {
            matCode[i] = in.readUTF();
        }
    }
}
