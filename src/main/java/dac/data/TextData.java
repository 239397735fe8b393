/*
 * Keeps a record's whole payload as one string, which write and read stream as a single modified
 * UTF-8 entry.
 */
package dac.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Data that is a text, the same at every version: the plain tables and AIMS history. */
public abstract class TextData extends Data {
    private static final long serialVersionUID = 1L;

    private String text = "";

    protected TextData(int version) {
        super(version);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * No version mark is written; a null text makes writeUTF throw NullPointerException.
     */
    @Override
    public void write(DataOutput out) throws IOException {
        out.writeUTF(text);
    }

    @Override
    public void read(DataInput in) throws IOException {
        text = in.readUTF();
    }
}
