/*
 * Holds one byte that a called method sets, for the caller to read back.
 */
package dac.util;

/** A byte a called method fills in. */
public class MutableByte {
    public byte value;
}
