/*
 * Turns blender and dongle requests into framed exchanges. ask builds a frame with Mlan.frame and
 * sizes the reply from Mlan.getResponseLength; it accepts the reply only when talk returns 0.
 * Getters decode numbers at fixed reply offsets, most starting at byte 2, and setters pack
 * payloads with Mlan.put. Two pieces of state last across calls. lastTotals keeps each blender's
 * last full totals answer. dongleServer is the lazily opened dongle connection, which a failed
 * exchange drops so the next call reopens it.
 */
package dac.servers;

import com.maguire.gg.common.MaterialType;
import com.maguire.mlan.Mlan;

import dac.exceptions.ComPortUnavailableException;
import dac.exceptions.SANotDetectedException;
import dac.util.MutableByte;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The M-Lan interface. Each blender call is one exchange through the blender's G2Socket (frames in
 * Mlan); a call that gets no good reply returns false, null, -1 or a result of false. The dongle
 * calls go through a G2ComServer on the dongle's COM port, opened on first use.
 */
class Device {
    private static final int DONGLE_BAUD = 9600;

    private final String donglePort;
    /**
     * Null until the first dongle call and again after a port failure; it is touched only inside
     * the synchronized askDongle.
     */
    private G2ComServer dongleServer;
    /** Last full totals answer of each blender, its flags cleared: what a short answer repeats. */
    private final Map<Short, byte[]> lastTotals = new HashMap<>();

    Device(String donglePort) {
        this.donglePort = donglePort;
    }

    /** One exchange with a blender: the checked reply, or null. */
    private static byte[] ask(short id, short code, G2Socket socket, byte... payload) {
        // Any nonzero result from talk gives null, so callers see every kind of failure the same
        // way.
        byte[] reply = new byte[Mlan.getResponseLength(code)];
        return (socket.talk(code, Mlan.frame(id, code, payload), reply) == 0) ? reply : null;
    }

    private static byte[] number(int n, long value) {
        byte[] bytes = new byte[n];
        // Mlan.put writes value into an n-byte field; number(4, 1500) gives the four-byte field
        // used by the thruput, rate and yield setters.
        Mlan.put(bytes, 0, n, value);
        return bytes;
    }

    private static String text(byte[] reply, int off, int n) {
        return new String(reply, off, n, StandardCharsets.US_ASCII);
    }

    private static byte[] name(String name) {
        // Pads or cuts the name to exactly three characters: "AB" becomes "AB " and "ABCD" becomes
        // "ABC".
        return String.format("%-3.3s", name).getBytes(StandardCharsets.US_ASCII);
    }

    /** Reads values.length numbers of n bytes each from byte 2. */
    private static boolean read(byte[] reply, int n, int[] values) {
        // Reads nothing from a null reply, so values keeps its old contents when false is
        // returned. With n = 2 and three values, it reads bytes 2-3, 4-5 and 6-7.
        for (int i = 0; (reply != null) && (i < values.length); i++) {
            values[i] = (int) Mlan.get(reply, 2 + n * i, n);
        }
        return reply != null;
    }

    boolean ping2(short id, G2Socket socket) {
        return ask(id, Mlan.PING, socket) != null;
    }

    /** The chip version ("6.00"), or null. */
    String getVersion(short id, G2Socket socket) {
        byte[] reply = ask(id, Mlan.VERSION, socket);
        return (reply == null) ? null : text(reply, 2, 8).trim();
    }

    /** The two display lines joined by a line feed, or null. */
    String getDisplay(short id, G2Socket socket) {
        byte[] reply = ask(id, Mlan.DISPLAY, socket);
        // Each line is 20 characters taken as sent, padding kept; line two starts at byte 22.
        return (reply == null) ? null : text(reply, 2, 20) + "\n" + text(reply, 22, 20);
    }

    /** The four lines of the large display, or null. */
    String[] getDisplayEx(short id, G2Socket socket) {
        byte[] reply = ask(id, Mlan.DISPLAY_EX, socket);
        if (reply == null) {
            return null;
        }
        String[] lines = new String[4];
        for (int i = 0; i < 4; i++) {
            // Line i begins at byte 2 + 20i: bytes 2, 22, 42 and 62.
            lines[i] = text(reply, 2 + 20 * i, 20);
        }
        return lines;
    }

    boolean sendKeyStroke(short id, char key, G2Socket socket) {
        return ask(id, Mlan.KEY_STROKE, socket, (byte) key) != null;
    }

    /** value 1 locks the blender's keypad, 0 frees it. */
    boolean setRemoteKeypad(short id, int value, G2Socket socket) {
        return ask(id, Mlan.REMOTE_KEYPAD, socket, (byte) value) != null;
    }

    /**
     * Reads the totals. A short answer (nothing new) repeats the last totals read, with no events;
     * before any full read it fails.
     */
    boolean getTotals(short id, G2Socket socket, BlenderTotals totals) {
        byte[] reply = ask(id, Mlan.TOTALS, socket);
        if (reply == null) {
            return false;
        }
        // The lock keeps one blender's store and lookup in the shared HashMap from interleaving
        // with another thread's.
        synchronized (lastTotals) {
            // Byte 1 echoing the TOTALS code marks a full answer; any other reply is the short
            // form and falls back to the kept copy.
            if (reply[1] == Mlan.TOTALS) {
                // Kept as a copy with flag bytes 50-51 zeroed, so a repeat reports no turnovers
                // and no clear.
                byte[] kept = reply.clone();
                kept[50] = 0;
                kept[51] = 0;
                lastTotals.put(id, kept);
            } else if ((reply = lastTotals.get(id)) == null) {
                return false;
            }
        }
        totals.read(reply);
        return true;
    }

    /** The last cycle's time in tenths of a second, -1 if none is new or no reply. */
    long getCWT(short id, G2Socket socket) {
        byte[] reply = ask(id, Mlan.CYCLE, socket);
        // A reply whose byte 1 is not the CYCLE code counts as nothing new. The time is the four
        // bytes from byte 6, so 125 means 12.5 seconds.
        return ((reply == null) || (reply[1] != Mlan.CYCLE)) ? -1 : Mlan.get(reply, 6, 4);
    }

    GetSettings getSettings(short id, G2Socket socket) {
        GetSettings settings = new GetSettings();
        byte[] reply = ask(id, Mlan.SETTINGS, socket);
        // A failed exchange returns the GetSettings as constructed, never null.
        if (reply != null) {
            settings.read(reply);
        }
        return settings;
    }

    /** Sends the hoppers and recipe; an operator or work order of -1 leaves the blender's. */
    boolean setSettings(short id, MaterialType[] types, short[] settings, int recipe, int operator,
                        int workOrder, G2Socket socket) {
        byte[] payload = new byte[48];
        // Payload layout: bytes 0-11 hold each hopper's material type and 12-35 its two-byte
        // setting. Recipe, operator and work order follow at 36, 40 and 44. types and settings
        // need at least 12 entries.
        for (int i = 0; i < 12; i++) {
            payload[i] = (byte) types[i].getValue();
            Mlan.put(payload, 12 + 2 * i, 2, settings[i]);
        }
        Mlan.put(payload, 36, 4, recipe);
        Mlan.put(payload, 40, 4, operator);
        Mlan.put(payload, 44, 4, workOrder);
        return ask(id, Mlan.SET_SETTINGS, socket, payload) != null;
    }

    boolean setThruput(short id, long thruput, G2Socket socket) {
        return ask(id, Mlan.SET_THRUPUT, socket, number(4, thruput)) != null;
    }

    /** Sends the thruput in hundredths. */
    boolean setThruputHundreths(short id, double thruput, G2Socket socket) {
        // Rounded to the nearest hundredth, so 2.5 is sent as 250.
        return ask(id, Mlan.SET_THRUPUT_HUNDREDTHS, socket, number(4, Math.round(thruput * 100))) != null;
    }

    /** Sends the downstream (line) rate, the PTR. */
    boolean setDownStreamRate(short id, int rate, G2Socket socket) {
        return ask(id, Mlan.SET_DOWNSTREAM_RATE, socket, number(4, rate)) != null;
    }

    /** Sends the downstream control voltage, the TCV. */
    boolean setDownStreamVoltage(short id, int voltage, G2Socket socket) {
        return ask(id, Mlan.SET_DOWNSTREAM_VOLTAGE, socket, number(4, voltage)) != null;
    }

    boolean setYield(short id, long yield, G2Socket socket) {
        return ask(id, Mlan.SET_YIELD, socket, number(4, yield)) != null;
    }

    /** Sends a parameter by its 3-letter name; false when the blender refuses it. */
    boolean setParameter(short id, String name, int value, G2Socket socket) {
        byte[] payload = new byte[7];
        // The name goes to bytes 0-2 and the value to bytes 3-6.
        System.arraycopy(name(name), 0, payload, 0, 3);
        Mlan.put(payload, 3, 4, value);
        return ask(id, Mlan.SET_PARAMETER, socket, payload) != null;
    }

    /** The parameter's value, -1 if not read. */
    int getParameter(short id, String name, G2Socket socket) {
        byte[] reply = ask(id, Mlan.PARAMETER, socket, name(name));
        // The value is the four bytes from byte 5, so a stored value of -1 cannot be told from a
        // failed read.
        return (reply == null) ? -1 : (int) Mlan.get(reply, 5, 4);
    }

    GetParams getAllParams(short id, G2Socket socket) {
        GetParams params = new GetParams();
        byte[] reply = ask(id, Mlan.ALL_PARAMS, socket);
        if (reply != null) {
            // Byte 2 holds the entry count, capped at Mlan.MAX_PARAMS. Each entry is seven bytes,
            // a three-letter name and a four-byte value, so entry i starts at 3 + 7i.
            for (int i = 0; i < Math.min(reply[2] & 0xFF, Mlan.MAX_PARAMS); i++) {
                params.names.add(text(reply, 3 + 7 * i, 3).trim());
                params.values.add((int) Mlan.get(reply, 6 + 7 * i, 4));
            }
            // Set even when the count is zero, so true with empty lists means the blender reported
            // no parameters.
            params.result = true;
        }
        return params;
    }

    /** The thruput, -1 if not read; ecStatus takes the EC status byte. */
    long getThruput(short id, MutableByte ecStatus, G2Socket socket) {
        return readWithStatus(id, Mlan.THRUPUT, ecStatus, socket);
    }

    /** The yield, -1 if not read; ecStatus takes the EC status byte. */
    long getYield(short id, MutableByte ecStatus, G2Socket socket) {
        return readWithStatus(id, Mlan.YIELD, ecStatus, socket);
    }

    /** The yield to three decimals, -1 if not read; ecStatus takes the EC status byte. */
    double getYieldExtended(short id, MutableByte ecStatus, G2Socket socket) {
        long yield = readWithStatus(id, Mlan.YIELD_EXTENDED, ecStatus, socket);
        // The value arrives in thousandths, so 12345 gives 12.345.
        return (yield == -1) ? -1 : yield / 1000.0;
    }

    private static long readWithStatus(short id, short code, MutableByte ecStatus, G2Socket socket) {
        byte[] reply = ask(id, code, socket);
        if (reply == null) {
            return -1;
        }
        // The status byte follows the four-byte value; on a failed exchange ecStatus is left
        // untouched.
        ecStatus.value = reply[6];
        return Mlan.get(reply, 2, 4);
    }

    /** types[0] = system type, types[1] = software type. */
    boolean getType(short id, int[] types, G2Socket socket) {
        return read(ask(id, Mlan.TYPE, socket), 1, types);
    }

    /**
     * status[0] = run state (0 running, 1 soft-stopped), status[1] = alarm bits (0 none; 0x80 with
     * low bits: alarm on; low bits alone: alarm silenced), status[2] = 1 when the keypad is locked.
     */
    boolean getStatus(short id, int[] status, G2Socket socket) {
        // Each value is two bytes, so status[i] comes from bytes 2 + 2i; the array's length sets
        // how many are read.
        return read(ask(id, Mlan.STATUS, socket), 2, status);
    }

    /** rate[0] = PTR (line speed), rate[1] = average PTR. */
    boolean getDownStreamRate(short id, int[] rate, G2Socket socket) {
        return read(ask(id, Mlan.DOWNSTREAM_RATE, socket), 4, rate);
    }

    /** mode[0] = 1 when extrusion control is on, mode[1] = the XCMode value. */
    boolean getExtrusionCtrlMode(short id, int[] mode, G2Socket socket) {
        return read(ask(id, Mlan.XC_MODE, socket), 1, mode);
    }

    /** ptr[0] = target PTR, ptr[1] = accumulation time, ptr[2] = accumulated error. */
    boolean getTargetPTR(short id, long[] ptr, G2Socket socket) {
        byte[] reply = ask(id, Mlan.TARGET_PTR, socket);
        for (int i = 0; (reply != null) && (i < 3); i++) {
            // Three four-byte values from bytes 2, 6 and 10, so ptr must hold at least three.
            ptr[i] = Mlan.get(reply, 2 + 4 * i, 4);
        }
        return reply != null;
    }

    /** The steady rate, -1 if not read. */
    long getSteadyRate(short id, G2Socket socket) {
        byte[] reply = ask(id, Mlan.STEADY_RATE, socket);
        return (reply == null) ? -1 : Mlan.get(reply, 2, 4);
    }

    /** info = batch weight, current portion, accumulated total, batch count. */
    boolean getBatchInfo(short id, int[] info, G2Socket socket) {
        return read(ask(id, Mlan.BATCH_INFO, socket), 4, info);
    }

    /** The weight units code, -1 if not read. */
    short getWeightUnits(short id, G2Socket socket) {
        byte[] reply = ask(id, Mlan.WEIGHT_UNITS, socket);
        return (reply == null) ? -1 : (short) (reply[2] & 0xFF);
    }

    boolean clearTotals(short id, G2Socket socket) {
        return ask(id, Mlan.CLEAR_TOTALS, socket) != null;
    }

    boolean softStop(short id, G2Socket socket) {
        return ask(id, Mlan.SOFT_STOP, socket) != null;
    }

    boolean softStart(short id, G2Socket socket) {
        return ask(id, Mlan.SOFT_START, socket) != null;
    }

    /** 0 running, 1 soft-stopped, -1 if not read. */
    int softStatus(short id, G2Socket socket) {
        byte[] reply = ask(id, Mlan.SOFT_STATUS, socket);
        return (reply == null) ? -1 : reply[2] & 0xFF;
    }

    /** A dongle register (0 to 255) of the area, or -2 when the dongle cannot be read. */
    int getDongleMemory(int address, byte area, byte reg) {
        byte[] reply = new byte[Mlan.getResponseLength(Mlan.DONGLE_READ)];
        // The register is in byte 2, read unsigned; -2 covers both a failed exchange and no device
        // access.
        return (askDongle(Mlan.frame(address, Mlan.DONGLE_READ, area, reg), reply) == 0) ? reply[2] & 0xFF : -2;
    }

    /** Writes a dongle register; true when the dongle accepts it. */
    boolean setDongleMemory(int address, byte area, byte reg, byte data) {
        byte[] reply = new byte[Mlan.getResponseLength(Mlan.DONGLE_WRITE)];
        return askDongle(Mlan.frame(address, Mlan.DONGLE_WRITE, area, reg, data), reply) == 0;
    }

    /** One dongle exchange; ComServer's receipt code, -2 when there is no device access. */
    private synchronized int askDongle(byte[] command, byte[] reply) {
        try {
            // Port-open failures and an undetected dongle both become -2 after a line on the debug
            // stream; other receipt codes pass through.
            return exchange(command, reply);
        } catch (ComPortUnavailableException | SANotDetectedException e) {
            G2Server.debug.println("[Dongle] " + e.getClass().getSimpleName() + ": " + e.getMessage());
            return -2;
        }
    }

    private int exchange(byte[] command, byte[] reply) throws ComPortUnavailableException, SANotDetectedException {
        if (dongleServer == null) {
            try {
                dongleServer = new G2ComServer(donglePort, DONGLE_BAUD);
            } catch (IOException | RuntimeException e) {
                // jSerialComm reports a port name it cannot use by a runtime exception
                throw new ComPortUnavailableException(donglePort);
            }
        }
        int result;
        try {
            // The code argument is taken from byte 1 of the built frame.
            result = dongleServer.talk2ComServer(command[1], command, reply, 1);
        } catch (IOException e) {
            // An I/O failure is handled like receipt code 3, so it also drops the port below.
            result = 3;
        }
        if (result == 3) {
            // the port failed: open it again next time
            dongleServer.shutdown();
            dongleServer = null;
        }
        if (result == 1) {
            // Code 1 is raised as SANotDetectedException, which askDongle turns into -2.
            throw new SANotDetectedException(donglePort);
        }
        // Every other code goes back to the caller, 0 meaning success; code 3 returns here too,
        // after the port was dropped.
        return result;
    }
}
