/*
 * Public, changeable pair of a key and its data, as multi-record queries return them; it holds
 * references, not copies.
 */
package dac.data;

import java.io.Serializable;

/** A key and its data, as returned by a multi-record query. */
public class G2Record implements Serializable {
    private static final long serialVersionUID = 1L;

    public Key key;
    public Data data;

    public G2Record(Key key, Data data) {
        this.key = key;
        this.data = data;
    }
}
