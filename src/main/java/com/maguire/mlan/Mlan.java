/*
 * Builds and checks M-Lan frames. A table of command codes gives each command's expected command
 * and response frame lengths. frame and seal assemble a command and end it with its checksum.
 * testCheckSum checks a received range against its last byte, and get and put move big-endian
 * unsigned numbers in and out of payloads. getResponseLength gives the byte count a reply spans,
 * which is the range that testCheckSum and get work on.
 */
package com.maguire.mlan;

/**
 * M-Lan frames: {@code [address][command][payload...][checksum]}, the checksum being the sum of
 * all bytes before it, modulo 256. Numbers in payloads are unsigned, most significant byte first.
 * Address = blender id; 255 = the dongle. Writes answer {@code [address][48][6][checksum]}
 * (6 = accepted); a totals read (16, 17) with nothing new answers {@code [address][2 x code][checksum]}.
 */
public final class Mlan {
    /**
     * Command codes; each needs a row in FRAMES, or both of its lengths read as -1.
     */
    public static final short PING = 10;
    public static final short VERSION = 11;
    public static final short DISPLAY = 12;
    public static final short DISPLAY_EX = 13;
    public static final short KEY_STROKE = 14;
    public static final short REMOTE_KEYPAD = 15;
    public static final short TOTALS = 16;
    public static final short CYCLE = 17;
    public static final short SETTINGS = 18;
    public static final short SET_SETTINGS = 19;
    public static final short SET_THRUPUT = 20;
    public static final short SET_DOWNSTREAM_RATE = 21;
    public static final short ALL_PARAMS = 22;
    public static final short SET_DOWNSTREAM_VOLTAGE = 23;
    public static final short CLEAR_TOTALS = 24;
    public static final short SET_YIELD = 25;
    public static final short SET_THRUPUT_HUNDREDTHS = 26;
    public static final short SOFT_STOP = 27;
    public static final short SOFT_START = 28;
    public static final short THRUPUT = 29;
    public static final short SOFT_STATUS = 30;
    public static final short YIELD = 31;
    public static final short DONGLE_READ = 40;
    public static final short DONGLE_WRITE = 41;
    public static final short TYPE = 49;
    public static final short STATUS = 53;
    public static final short DOWNSTREAM_RATE = 57;
    public static final short XC_MODE = 60;
    public static final short TARGET_PTR = 61;
    public static final short STEADY_RATE = 64;
    public static final short SET_PARAMETER = 68;
    public static final short PARAMETER = 69;
    public static final short BATCH_INFO = 84;
    public static final short WEIGHT_UNITS = 85;
    public static final short YIELD_EXTENDED = 121;

    /** Function code of a write's answer. */
    public static final int ACK = 48;
    /** Most parameters an all-parameters answer holds, each a 3-letter name and a 4-byte value. */
    public static final int MAX_PARAMS = 24;

    /** Every wire command: code, command frame length, response frame length. */
    private static final short[][] FRAMES = {
        {PING, 3, 3},
        {VERSION, 3, 11},                 // 8 ASCII characters
        {DISPLAY, 3, 43},                 // 2 lines of 20 characters
        {DISPLAY_EX, 3, 83},              // 4 lines of 20 characters
        {KEY_STROKE, 4, 4},               // key character
        {REMOTE_KEYPAD, 4, 4},            // 1 = keypad locked
        {TOTALS, 3, 59},                  // 12 x 4 totals, 2 flags, 4 cycles, 1 system type, 1 spare
        {CYCLE, 3, 59},                   // 4 cycles, 4 cycle time, 12 x 4 cycle weights
        {SETTINGS, 3, 53},                // 12 types, 12 x 2 settings, 4 recipe, 4 operator,
                                          // 4 work order, 1 system type, 1 new totals
        {SET_SETTINGS, 51, 4},            // as SETTINGS up to the work order
        {SET_THRUPUT, 7, 4},
        {SET_DOWNSTREAM_RATE, 7, 4},
        {ALL_PARAMS, 3, 3 + MAX_PARAMS * 7 + 1}, // 1 count, then name and value each
        {SET_DOWNSTREAM_VOLTAGE, 7, 4},
        {CLEAR_TOTALS, 3, 4},
        {SET_YIELD, 7, 4},
        {SET_THRUPUT_HUNDREDTHS, 7, 4},
        {SOFT_STOP, 3, 4},
        {SOFT_START, 3, 4},
        {THRUPUT, 3, 8},                  // 4 thruput, 1 EC status
        {SOFT_STATUS, 3, 4},              // 0 running, 1 soft-stopped
        {YIELD, 3, 8},                    // 4 yield, 1 EC status
        {DONGLE_READ, 5, 4},              // area, register; value
        {DONGLE_WRITE, 6, 4},             // area, register, value
        {TYPE, 3, 5},                     // system type, software type
        {STATUS, 3, 9},                   // 3 x 2: run state, alarm, keypad
        {DOWNSTREAM_RATE, 3, 11},         // 4 PTR, 4 average PTR
        {XC_MODE, 3, 5},                  // control on, mode
        {TARGET_PTR, 3, 15},              // 3 x 4
        {STEADY_RATE, 3, 7},
        {SET_PARAMETER, 10, 4},           // 3 name, 4 value
        {PARAMETER, 6, 10},               // 3 name; 3 name, 4 value
        {BATCH_INFO, 3, 19},              // 4 x 4: batch weight, portion, accumulated, count
        {WEIGHT_UNITS, 3, 4},
        {YIELD_EXTENDED, 3, 8},           // 4 yield in thousandths, 1 EC status
    };

    /**
     * Only static members, so instances are never made.
     */
    private Mlan() {
    }

    /**
     * Scans FRAMES linearly and returns the chosen column of the first row with the code: 1 for
     * the command length, 2 for the response length.
     */
    private static short lookup(short code, int column) {
        for (short[] frame : FRAMES) {
            if (frame[0] == code) {
                return frame[column];
            }
        }
        // An unknown code gives -1 for either column.
        return -1;
    }

    /** Whole command frame length of a code, -1 if unknown. */
    public static short getCommandLength(short code) {
        // For example, PING gives 3: address, code and checksum, with no payload.
        return lookup(code, 1);
    }

    /** Whole response frame length of a code, -1 if unknown. */
    public static short getResponseLength(short code) {
        // For example, ALL_PARAMS gives 3 + 24 * 7 + 1 = 172: address, code, checksum, a count
        // byte and 24 seven-byte entries.
        return lookup(code, 2);
    }

    /** Sum of len bytes from off, modulo 256. */
    public static byte checkSum(byte[] buf, int off, int len) {
        // Bytes are added as signed values, but the cast to byte keeps the low 8 bits, which equal
        // the unsigned sum modulo 256. For example, 0xFF and 0x02 add as -1 + 2 = 1 = 0x01, the
        // same as 257 mod 256. An empty range gives 0.
        int sum = 0;
        for (int i = off; i < off + len; i++) {
            sum += buf[i];
        }
        return (byte) sum;
    }

    /** True when the last byte of the range is the checksum of the bytes before it. */
    public static boolean testCheckSum(byte[] buf, int off, int len) {
        // A zero length is rejected. Otherwise both sides are signed bytes, so the frame {1, 10,
        // 11} passes because 1 + 10 = 11.
        return (len > 0) && (checkSum(buf, off, len - 1) == buf[off + len - 1]);
    }

    /** A command frame of the code's length: address, code, payload, zeros, checksum. */
    public static byte[] frame(int address, short code, byte... payload) {
        // An unknown code has length -1, so the array creation throws NegativeArraySizeException.
        // The payload must fit between the code and the checksum, at most length - 3 bytes. For
        // example, frame(5, KEY_STROKE, (byte) 'A') gives {5, 14, 65, 84}.
        return seal(new byte[getCommandLength(code)], address, code, payload);
    }

    /** Fills buf as a frame: address, code, payload, zeros, checksum in the last byte. */
    public static byte[] seal(byte[] buf, int address, int code, byte... payload) {
        // The byte casts keep the low 8 bits, so address 255 (the dongle) goes out as 0xFF.
        buf[0] = (byte) address;
        buf[1] = (byte) code;
        // A payload longer than length - 2 makes arraycopy throw; a payload of exactly length - 2
        // has its last byte overwritten by the checksum.
        System.arraycopy(payload, 0, buf, 2, payload.length);
        // Bytes between the payload and the last byte are left untouched and are summed, so a
        // reused buffer must be zeroed first to get the zero padding that frame gives.
        buf[buf.length - 1] = checkSum(buf, 0, buf.length - 1);
        return buf;
    }

    /** The unsigned number in n bytes from off. */
    public static long get(byte[] buf, int off, int n) {
        // Starts at 0, so n = 0 reads 0.
        long value = 0;
        for (int i = off; i < off + n; i++) {
            // Each byte is masked to 0 to 255 before being shifted in, so 0x01 0xF4 reads 500
            // rather than a negative value. With n = 8 and a high first bit, the long comes out
            // negative.
            value = (value << 8) | (buf[i] & 0xFF);
        }
        return value;
    }

    /** Writes the low n bytes of value from off. */
    public static void put(byte[] buf, int off, int n, long value) {
        // Writes from the last byte backwards, so the most significant byte lands at off. Bits
        // above n bytes are dropped: writing 500 into 1 byte stores 0xF4.
        for (int i = off + n - 1; i >= off; i--) {
            buf[i] = (byte) value;
            value >>>= 8;
        }
    }
}
