/*
 * Table store that keeps every live key and its data location in memory, sorted, while the files
 * take each change as it happens. Inserts append an entry and data, deletes clear a flag in place,
 * and updates overwrite or append data. Reads binary-search the in-memory list and fetch data with
 * one seek. Nothing is reclaimed while the table is open, so each delete and moved update grows
 * the files until the next load. Every operation other than open, create, close and exists needs
 * the pair open.
 */
package dac.data;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A table in the pair of files name.key and name.data. The key file opens
 * with a {@link PdsHeader}, then holds one entry per record in the order the
 * records were added: a live flag byte (0 once deleted), the key's length (int)
 * and bytes, and the offset (long) and length (int) of its data in the data
 * file. On open the live entries are read and sorted by key; data is read when
 * a record is. A pair holding deleted entries or unused data is written afresh
 * when opened.
 */
public class Pds implements Database {
    private final File keyFile;
    private final File dataFile;
    /**
     * Versions given to every key and data before it is filled from bytes. They need not match the
     * versions in the file header, which compact keeps as they were.
     */
    private final int keyVersion;
    private final int dataVersion;
    private RandomAccessFile keys;
    private RandomAccessFile datas;
    private PdsHeader header;
    /** The live records in key order; a record number is an index here. */
    private final List<Entry> entries = new ArrayList<>();

    private static class Entry {
        final byte[] key;
        /**
         * Offset of the entry's live flag byte in the key file, used by delete and update to reach
         * the entry.
         */
        long pos;
        long dataPos;
        int dataLength;

        Entry(byte[] key) {
            this.key = key;
        }
    }

    /** Opens the pair, creating it if missing, at the record classes' current versions. */
    public Pds(String dir, String name, Class<? extends Key> keyClass, Class<? extends Data> dataClass) {
        this(dir, name, keyClass, dataClass, Record.newInstance(keyClass).getVersion(),
                Record.newInstance(dataClass).getVersion());
    }

    /** Opens the pair, creating it at the versions given if missing; records are read at those versions. */
    public Pds(String dir, String name, Class<? extends Key> keyClass, Class<? extends Data> dataClass,
            int keyVersion, int dataVersion) {
        keyFile = new File(dir, name + ".key");
        dataFile = new File(dir, name + ".data");
        this.keyVersion = keyVersion;
        this.dataVersion = dataVersion;
        // Failures here are not thrown; check isOpen afterwards, since open only returns false.
        open();
    }

    public static boolean exists(String dir, String name) {
        return new File(dir, name + ".key").exists() && new File(dir, name + ".data").exists();
    }

    @Override
    public boolean exists() {
        return keyFile.exists() && dataFile.exists();
    }

    @Override
    public boolean isOpen() {
        return keys != null;
    }

    @Override
    public boolean open() {
        if (isOpen()) {
            return true;
        }
        try {
            if (!exists()) {
                // If either file is missing, both are written empty, so a lone key or data file is
                // overwritten.
                writeEmpty();
            }
            load();
            return true;
        } catch (IOException e) {
            System.err.println("(Pds:open) " + keyFile + ": " + e);
            close();
            return false;
        }
    }

    @Override
    public void create(boolean overwrite) throws IOException {
        // Closing first releases the open files before writeEmpty truncates them, and drops
        // entries that would no longer match.
        if (overwrite || !exists()) {
            close();
            writeEmpty();
        }
        if (!isOpen()) {
            load();
        }
    }

    @Override
    public void close() {
        try {
            if (keys != null) {
                keys.close();
                datas.close();
            }
        } catch (IOException e) {
            System.err.println("(Pds:close) " + keyFile + ": " + e);
        }
        keys = null;
        datas = null;
        // Clearing entries means a later open rebuilds the list from the files instead of adding
        // to it.
        entries.clear();
    }

    @Override
    public long insert(Key key, Data data) throws IOException {
        byte[] k = key.toBytes();
        int i = search(k);
        if (i >= 0) {
            return -1;
        }
        // Turns search's -(insertion point) - 1 back into the insertion point. With keys A and C
        // stored, inserting B gives -2, then 1, so B lands between them and 1 is returned.
        i = -i - 1;
        Entry e = new Entry(k);
        // Data is written first because the key entry stores its offset and length.
        writeData(e, data.toBytes());
        e.pos = keys.length();
        keys.seek(e.pos);
        // 17 fixed bytes: live flag (1), key length (4), data offset (8) and data length (4), plus
        // the key itself. The entry goes at the end of the key file whatever its sort position.
        keys.write(ByteBuffer.allocate(17 + k.length).put((byte) 1).putInt(k.length).put(k)
                .putLong(e.dataPos).putInt(e.dataLength).array());
        entries.add(i, e);
        writeCount();
        return i;
    }

    @Override
    public long delete(Key key) throws IOException {
        int i = search(key.toBytes());
        if (i < 0) {
            return -1;
        }
        keys.seek(entries.get(i).pos);
        // Only the live flag byte at the entry's start is zeroed. The entry and its data stay in
        // the files until a later load compacts them.
        keys.write(0);
        entries.remove(i);
        writeCount();
        return i;
    }

    @Override
    public boolean first(Key key, Data data) {
        return next(key, data, 0);
    }

    /** Reads the record at position row; false past the end. A read error is an UncheckedIOException. */
    @Override
    public boolean next(Key key, Data data, long row) {
        if (row < 0 || row >= entries.size()) {
            return false;
        }
        try {
            read((int) row, key, data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return true;
    }

    @Override
    public long find(Key key, Data data, boolean update) throws IOException {
        int i = search(key.toBytes());
        if (i >= 0) {
            if (update) {
                // With update, the caller's data replaces the stored data. Otherwise the caller's
                // data is filled in and key is left as given.
                update(entries.get(i), data.toBytes());
            } else {
                read(i, null, data);
            }
        }
        return i < 0 ? -1 : i;
    }

    @Override
    public long getRecordCount() {
        return entries.size();
    }

    @Override
    public long getNext(Key key, Data data) throws IOException {
        int i = search(key.toBytes());
        // A found key moves one past itself; a missing key uses the insertion point, the first
        // larger key. With A and C stored, B yields C at 1, while C yields 2, past the end, so -1.
        i = i >= 0 ? i + 1 : -i - 1;
        if (i >= entries.size()) {
            return -1;
        }
        // key is overwritten with the found key, so passing it back steps through the table.
        read(i, key, data);
        return i;
    }

    @Override
    public long write(Key key, Data data) throws IOException {
        int i = search(key.toBytes());
        if (i < 0) {
            return insert(key, data);
        }
        update(entries.get(i), data.toBytes());
        return i;
    }

    /** The index of key, or -(insertion point) - 1 when it is missing. */
    private int search(byte[] key) {
        int low = 0;
        int high = entries.size() - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            // This is the same unsigned byte order as Key.compareTo and the sort in load, so
            // search and list order agree.
            int c = Arrays.compareUnsigned(entries.get(mid).key, key);
            if (c < 0) {
                low = mid + 1;
            } else if (c > 0) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        // Always negative, even for insertion point 0 (-1), so it never collides with a found
        // index.
        return -(low + 1);
    }

    private void read(int i, Key key, Data data) throws IOException {
        Entry e = entries.get(i);
        if (key != null) {
            key.setVersion(keyVersion);
            key.fromBytes(e.key);
        }
        byte[] d = new byte[e.dataLength];
        datas.seek(e.dataPos);
        datas.readFully(d);
        data.setVersion(dataVersion);
        data.fromBytes(d);
    }

    /** Writes the data over the old when it has the same length, else appends it. */
    private void update(Entry e, byte[] d) throws IOException {
        if (d.length == e.dataLength) {
            datas.seek(e.dataPos);
            datas.write(d);
            return;
        }
        // A longer or shorter record cannot fit the old slot, so the old bytes become unused until
        // load compacts them away.
        writeData(e, d);
        // Skips the flag (1), key length (4) and key bytes to reach the offset and length fields;
        // for a 2-byte key that is e.pos + 7.
        keys.seek(e.pos + 5 + e.key.length);
        keys.write(ByteBuffer.allocate(12).putLong(e.dataPos).putInt(e.dataLength).array());
    }

    private void writeData(Entry e, byte[] d) throws IOException {
        e.dataPos = datas.length();
        e.dataLength = d.length;
        datas.seek(e.dataPos);
        datas.write(d);
    }

    private void writeCount() throws IOException {
        // Overwrites the 8 bytes at offset 28 of the key file with the live count after each
        // insert or delete. The headers built by writeEmpty and compact are given the same count.
        keys.seek(28);
        keys.write(ByteBuffer.allocate(8).putLong(entries.size()).array());
    }

    private void writeEmpty() throws IOException {
        // FileOutputStream truncates, so existing contents of both files are lost; the key file
        // gets only a header built with a count of 0.
        try (FileOutputStream out = new FileOutputStream(keyFile)) {
            out.write(new PdsHeader(keyVersion, dataVersion, 0).getBytes());
        }
        new FileOutputStream(dataFile).close();
    }

    private void load() throws IOException {
        keys = new RandomAccessFile(keyFile, "rw");
        datas = new RandomAccessFile(dataFile, "rw");
        byte[] head = new byte[PdsHeader.SIZE];
        keys.readFully(head);
        header = PdsHeader.create(head);
        long used = 0;
        long length = keys.length();
        boolean deleted = false;
        // A second, buffered stream walks the entries, and pos tracks the same offset by hand so
        // each entry knows where its flag byte is.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(keyFile)))) {
            in.skipNBytes(PdsHeader.SIZE);
            for (long pos = PdsHeader.SIZE; pos < length; ) {
                boolean live = in.readByte() != 0;
                Entry e = new Entry(new byte[in.readInt()]);
                in.readFully(e.key);
                e.pos = pos;
                e.dataPos = in.readLong();
                e.dataLength = in.readInt();
                // Each entry spans 17 fixed bytes plus its key, for example 23 bytes for a 6-byte
                // key.
                pos += 17 + e.key.length;
                if (live) {
                    entries.add(e);
                    // Only live data counts, so overwritten or deleted data shows up as a data
                    // file longer than used.
                    used += e.dataLength;
                } else {
                    deleted = true;
                }
            }
        }
        // The file holds entries in the order they were appended, so sorting restores the key
        // order that search needs.
        entries.sort((a, b) -> Arrays.compareUnsigned(a.key, b.key));
        if (deleted || used < datas.length()) {
            compact();
        }
    }

    /** Writes the live records afresh, in key order, and reopens the pair. */
    private void compact() throws IOException {
        File newKeys = new File(keyFile.getPath() + ".tmp");
        File newData = new File(dataFile.getPath() + ".tmp");
        try (DataOutputStream k = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(newKeys)));
                DataOutputStream d = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(newData)))) {
            k.write(new PdsHeader(header.getKeyVersion(), header.getDataVersion(), entries.size()).getBytes());
            for (Entry e : entries) {
                byte[] bytes = new byte[e.dataLength];
                datas.seek(e.dataPos);
                datas.readFully(bytes);
                // Positions are taken from the new streams before writing, so each entry is
                // updated in place to point into the new files.
                e.pos = k.size();
                e.dataPos = d.size();
                d.write(bytes);
                k.writeByte(1);
                k.writeInt(e.key.length);
                k.write(e.key);
                k.writeLong(e.dataPos);
                k.writeInt(e.dataLength);
            }
        }
        keys.close();
        datas.close();
        Files.move(newKeys.toPath(), keyFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.move(newData.toPath(), dataFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        keys = new RandomAccessFile(keyFile, "rw");
        datas = new RandomAccessFile(dataFile, "rw");
    }
}
