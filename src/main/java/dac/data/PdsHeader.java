/*
 * Converts between the 512-byte key-file header and three values. create and setBytes check the
 * signature in bytes 0 to 19 and read the versions and the count at fixed offsets. getBytes lays
 * them out again in a fresh zero-filled buffer, and the setters let a caller change the versions
 * before writing the header back.
 */
package dac.data;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The 512-byte header that opens a PDS key file: the signature "PDS 1.0.0" in
 * bytes 0-19, then the key version (int), the data version (int) and the
 * record count (long), big-endian.
 */
public class PdsHeader {
    public static final String SIGNATURE = "PDS 1.0.0";
    public static final int SIZE = 512;

    private int keyVersion;
    private int dataVersion;
    private long recordCount;

    /**
     * Package-private, so code outside the package gets a header only through create, which runs
     * the signature check.
     */
    PdsHeader(int keyVersion, int dataVersion, long recordCount) {
        this.keyVersion = keyVersion;
        this.dataVersion = dataVersion;
        this.recordCount = recordCount;
    }

    /** Reads a header; throws IOException when the bytes are not a PDS header. */
    public static PdsHeader create(byte[] bytes) throws IOException {
        PdsHeader header = new PdsHeader(0, 0, 0);
        header.setBytes(bytes);
        return header;
    }

    public void setBytes(byte[] bytes) throws IOException {
        // trim drops the zero bytes that getBytes leaves after the nine-character signature, so a
        // header it wrote passes this check. Fewer than 20 bytes throw before the check, and the
        // reads below need at least 36 bytes.
        if (!SIGNATURE.equals(new String(bytes, 0, 20, StandardCharsets.US_ASCII).trim())) {
            throw new IOException("Not a PDS file");
        }
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        keyVersion = buf.getInt(20);
        dataVersion = buf.getInt(24);
        recordCount = buf.getLong(28);
    }

    public byte[] getBytes() {
        ByteBuffer buf = ByteBuffer.allocate(SIZE);
        buf.put(SIGNATURE.getBytes(StandardCharsets.US_ASCII));
        // Absolute puts leave the buffer position after the signature, and bytes 36 to 511 stay
        // zero.
        buf.putInt(20, keyVersion).putInt(24, dataVersion).putLong(28, recordCount);
        return buf.array();
    }

    public int getKeyVersion() {
        return keyVersion;
    }

    public void setKeyVersion(int keyVersion) {
        this.keyVersion = keyVersion;
    }

    public int getDataVersion() {
        return dataVersion;
    }

    public void setDataVersion(int dataVersion) {
        this.dataVersion = dataVersion;
    }

    public long getRecordCount() {
        return recordCount;
    }
}
