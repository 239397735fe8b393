/*
 * Bundles a request's result code with the key and data. All three fields are public and mutable,
 * so callers read them directly.
 */
package dac.remote;

import dac.data.Data;
import dac.data.Key;

import java.io.Serializable;

/** The result of a remote request with the key and data it left. */
public class RemoteRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    public int result;
    public Key key;
    public Data data;

    public RemoteRecord(int result, Key key, Data data) {
        this.result = result;
        this.key = key;
        this.data = data;
    }
}
