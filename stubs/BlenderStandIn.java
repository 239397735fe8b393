/*
 * Simulates a set of blenders behind one TCP port. main builds a Blender per id, starts a daemon
 * clock thread that runs due cycles every 100 ms, and hands each accepted socket to its own serve
 * thread. serve reads an address byte: 0 leads to a text control line, and any other value to a
 * frame whose length comes from Mlan.getCommandLength. That frame is checksum-tested and passed to
 * answer, which falls through to write for commands that change state. tick, control and the frame
 * handling all lock the same instance, so blender state is only touched under that lock, while
 * socket output is written outside it.
 */
import com.maguire.mlan.Mlan;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for M-Lan blenders: replaces real blenders reached over the network (one TCP exchange
 * per command) or, through socat, over a serial line (a stream of frames). It plays the blender
 * ids it is given, each with live state, and answers every blender command in com.maguire.mlan.Mlan.
 * It never answers address 255 (the dongle) nor an id it does not play.
 *
 * Start, after "mvn compile":  java -cp target/classes stubs/BlenderStandIn.java PORT ID...
 *   e.g. java -cp target/classes stubs/BlenderStandIn.java 5020 1 2
 * Port 0 takes a free port; the first line printed is "listening on PORT".
 * As a serial line:  socat PTY,link=/tmp/ttyBlender,raw,echo=0 TCP:localhost:5020
 *
 * Control: a frame whose first byte is 0 (no blender's address) is a text line, answered by a
 * text line ("ok", the state, or "error ..."):
 *   printf '\0set 1 thruput 5000\n' | socat - TCP:localhost:5020
 *   show ID                       the blender's state, "name=value" for each field
 *   set ID FIELD [INDEX] VALUE    a field of Blender below (INDEX for arrays, hoppers from 0)
 *   param ID NAME VALUE           a parameter
 *   cycle ID [N]                  runs N cycles (default 1) at once
 * Each blender cycles by itself every "period" ms (default 10000; 0 = only on "cycle") unless
 * soft-stopped: each hopper that is not off gets batchWeight * setting / 1000. A totals (16) or
 * cycle (17) read with nothing new since the last such read gets the short answer.
 * "set ID refuse 1" makes its writes answer "not accepted"; "set ID silent 1" makes it answer nothing.
 */
public class BlenderStandIn {
    /** One blender's state; every field can be set by the control line. */
    static class Blender {
        int id;
        String version = "6.00";
        int sysType = 2;
        int swType = 12;
        int[] types = {2, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int[] settings = {900, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int recipe = 1;
        int operator;
        int workOrder;
        long[] totals = new long[12];
        int flags;
        boolean newTotals = true;
        boolean newCycle = true;
        int cycles;
        long cycleTime = 150;
        long[] cycleWeights = new long[12];
        int batchWeight = 2000;
        int portion;
        long accumulated;
        long thruput = 1000;
        long steadyRate = 1000;
        int ecStatus;
        long yield = 50;
        int alarm;
        int stopped;
        int keypad;
        String keys = "";
        int units = 1;
        int ptr = 100;
        int avgPtr = 100;
        int xcOn = 1;
        int xcMode;
        long[] targetPtr = {100, 0, 0};
        int period = 10000;
        long nextCycle;
        boolean refuse;
        boolean silent;
        Map<String, Integer> params = new LinkedHashMap<>();

        Blender(int id) {
            this.id = id;
            for (String name : "XCV TCV FUL XOF CPL LTP".split(" ")) {
                params.put(name, 0);
            }
            for (int i = 1; i <= 12; i++) {
                params.put(String.format("%XXT", i), 1);
            }
            nextCycle = System.currentTimeMillis() + period;
        }

        void cycle() {
            long weight = 0;
            for (int i = 0; i < 12; i++) {
                cycleWeights[i] = (types[i] == 0) ? 0 : (long) batchWeight * settings[i] / 1000;
                totals[i] += cycleWeights[i];
                if (totals[i] > 0xFFFFFFFFL) {
                    totals[i] &= 0xFFFFFFFFL;
                    flags |= 1 << i;
                }
                weight += cycleWeights[i];
            }
            accumulated += weight;
            cycles++;
            newTotals = true;
            newCycle = true;
        }
    }

    private final Map<Integer, Blender> blenders = new TreeMap<>();
    private final ServerSocket server;

    BlenderStandIn(int port, int... ids) throws IOException {
        for (int id : ids) {
            blenders.put(id, new Blender(id));
        }
        server = new ServerSocket(port);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.out.println("Usage: java -cp target/classes stubs/BlenderStandIn.java PORT ID...");
            return;
        }
        int[] ids = Arrays.stream(args, 1, args.length).mapToInt(Integer::parseInt).toArray();
        BlenderStandIn standIn = new BlenderStandIn(Integer.parseInt(args[0]), ids);
        System.out.println("listening on " + standIn.server.getLocalPort());
        Thread clock = new Thread(standIn::tick);
        clock.setDaemon(true);
        clock.start();
        while (true) {
            Socket socket = standIn.server.accept();
            new Thread(() -> standIn.serve(socket)).start();
        }
    }

    /** Runs the cycles that are due. */
    private void tick() {
        while (true) {
            synchronized (this) {
                long now = System.currentTimeMillis();
                for (Blender b : blenders.values()) {
                    if ((b.period > 0) && (now >= b.nextCycle)) {
                        if (b.stopped == 0) {
                            b.cycle();
                        }
                        b.nextCycle = now + b.period;
                    }
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Answers the frames and control lines of one connection until it closes. */
    private void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                int address = in.readUnsignedByte();
                if (address == 0) {
                    out.write((control(readLine(in)) + "\n").getBytes(StandardCharsets.US_ASCII));
                    continue;
                }
                byte code = in.readByte();
                short length = Mlan.getCommandLength(code);
                if (length < 0) {
                    in.skipBytes(in.available());
                    continue;
                }
                byte[] frame = new byte[length];
                frame[0] = (byte) address;
                frame[1] = code;
                in.readFully(frame, 2, length - 2);
                byte[] reply;
                synchronized (this) {
                    Blender b = blenders.get(address);
                    reply = ((b == null) || b.silent || !Mlan.testCheckSum(frame, 0, length)) ? null : answer(b, frame);
                }
                if (reply != null) {
                    out.write(reply);
                }
            }
        } catch (EOFException e) {
            // the client closed
        } catch (IOException e) {
            System.err.println("stand-in: " + e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); (c >= 0) && (c != '\n'); c = in.read()) {
            line.append((char) c);
        }
        return line.toString().trim();
    }

    /** Executes a control line. */
    private synchronized String control(String line) {
        String[] word = line.split("\\s+");
        try {
            Blender b = blenders.get(Integer.parseInt(word[1]));
            switch (word[0]) {
                case "show":
                    StringBuilder state = new StringBuilder();
                    for (Field f : Blender.class.getDeclaredFields()) {
                        Object v = f.get(b);
                        state.append(f.getName()).append('=')
                             .append(v.getClass().isArray() ? Arrays.toString(array(v)) : v).append(' ');
                    }
                    return state.toString().trim();
                case "set":
                    Field f = Blender.class.getDeclaredField(word[2]);
                    if (f.getType().isArray()) {
                        Array.set(f.get(b), Integer.parseInt(word[3]), value(f.getType().getComponentType(), word[4]));
                    } else {
                        f.set(b, value(f.getType(), word[3]));
                    }
                    return "ok";
                case "param":
                    b.params.put(word[2], Integer.parseInt(word[3]));
                    return "ok";
                case "cycle":
                    for (int i = (word.length > 2) ? Integer.parseInt(word[2]) : 1; i > 0; i--) {
                        b.cycle();
                    }
                    return "ok";
                default:
                    return "error: unknown command";
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            return "error: " + e;
        }
    }

    private static Object[] array(Object a) {
        Object[] o = new Object[Array.getLength(a)];
        for (int i = 0; i < o.length; i++) {
            o[i] = Array.get(a, i);
        }
        return o;
    }

    private static Object value(Class<?> type, String text) {
        if (type == int.class) {
            return Integer.parseInt(text);
        } else if (type == long.class) {
            return Long.parseLong(text);
        } else if (type == boolean.class) {
            return text.equals("1") || text.equals("true");
        }
        return text;
    }

    private static String text(String s, int n) {
        return String.format("%-" + n + "." + n + "s", s);
    }

    /** The blender's answer to a checked frame, or null for none. */
    private static byte[] answer(Blender b, byte[] cmd) {
        short code = cmd[1];
        byte[] r = new byte[Math.max(Mlan.getResponseLength(code), 3)];
        switch (code) {
            case Mlan.PING:
                break;
            case Mlan.VERSION:
                put(r, 2, text(b.version, 8));
                break;
            case Mlan.DISPLAY:
            case Mlan.DISPLAY_EX:
                put(r, 2, text("BLENDER " + b.id + (b.stopped == 0 ? " RUNNING" : " STOPPED"), 20)
                        + text("RECIPE " + b.recipe, 20));
                if (code == Mlan.DISPLAY_EX) {
                    put(r, 42, text("RATE " + b.thruput, 20) + text("KEYS " + b.keys, 20));
                }
                break;
            case Mlan.TOTALS:
                if (!b.newTotals) {
                    return Mlan.seal(new byte[3], b.id, 32);
                }
                for (int i = 0; i < 12; i++) {
                    Mlan.put(r, 2 + 4 * i, 4, b.totals[i]);
                }
                Mlan.put(r, 50, 2, b.flags);
                Mlan.put(r, 52, 4, b.cycles);
                r[56] = (byte) b.sysType;
                b.newTotals = false;
                b.flags = 0;
                break;
            case Mlan.CYCLE:
                if (!b.newCycle) {
                    return Mlan.seal(new byte[3], b.id, 34);
                }
                Mlan.put(r, 2, 4, b.cycles);
                Mlan.put(r, 6, 4, b.cycleTime);
                for (int i = 0; i < 12; i++) {
                    Mlan.put(r, 10 + 4 * i, 4, b.cycleWeights[i]);
                }
                b.newCycle = false;
                break;
            case Mlan.SETTINGS:
                for (int i = 0; i < 12; i++) {
                    r[2 + i] = (byte) b.types[i];
                    Mlan.put(r, 14 + 2 * i, 2, b.settings[i]);
                }
                Mlan.put(r, 38, 4, b.recipe);
                Mlan.put(r, 42, 4, b.operator);
                Mlan.put(r, 46, 4, b.workOrder);
                r[50] = (byte) b.sysType;
                r[51] = (byte) (b.newTotals ? 1 : 0);
                break;
            case Mlan.ALL_PARAMS:
                int n = 0;
                for (Map.Entry<String, Integer> p : b.params.entrySet()) {
                    if (n < Mlan.MAX_PARAMS) {
                        put(r, 3 + 7 * n, text(p.getKey(), 3));
                        Mlan.put(r, 6 + 7 * n++, 4, p.getValue());
                    }
                }
                r[2] = (byte) n;
                break;
            case Mlan.PARAMETER:
                String name = new String(cmd, 2, 3, StandardCharsets.US_ASCII).trim();
                System.arraycopy(cmd, 2, r, 2, 3);
                Mlan.put(r, 5, 4, b.params.getOrDefault(name, -1));
                break;
            case Mlan.THRUPUT:
            case Mlan.YIELD:
            case Mlan.YIELD_EXTENDED:
                long v = (code == Mlan.THRUPUT) ? b.thruput : (code == Mlan.YIELD) ? b.yield : b.yield * 1000;
                Mlan.put(r, 2, 4, v);
                r[6] = (byte) b.ecStatus;
                break;
            case Mlan.SOFT_STATUS:
                r[2] = (byte) b.stopped;
                break;
            case Mlan.TYPE:
                r[2] = (byte) b.sysType;
                r[3] = (byte) b.swType;
                break;
            case Mlan.STATUS:
                Mlan.put(r, 2, 2, b.stopped);
                Mlan.put(r, 4, 2, b.alarm);
                Mlan.put(r, 6, 2, b.keypad);
                break;
            case Mlan.DOWNSTREAM_RATE:
                Mlan.put(r, 2, 4, b.ptr);
                Mlan.put(r, 6, 4, b.avgPtr);
                break;
            case Mlan.XC_MODE:
                r[2] = (byte) b.xcOn;
                r[3] = (byte) b.xcMode;
                break;
            case Mlan.TARGET_PTR:
                for (int i = 0; i < 3; i++) {
                    Mlan.put(r, 2 + 4 * i, 4, b.targetPtr[i]);
                }
                break;
            case Mlan.STEADY_RATE:
                Mlan.put(r, 2, 4, b.steadyRate);
                break;
            case Mlan.BATCH_INFO:
                Mlan.put(r, 2, 4, b.batchWeight);
                Mlan.put(r, 6, 4, b.portion);
                Mlan.put(r, 10, 4, b.accumulated);
                Mlan.put(r, 14, 4, b.cycles);
                break;
            case Mlan.WEIGHT_UNITS:
                r[2] = (byte) b.units;
                break;
            default:
                return write(b, cmd);
        }
        return Mlan.seal(r, b.id, code);
    }

    /** Applies a write unless the blender refuses writes; its acknowledgement. */
    private static byte[] write(Blender b, byte[] cmd) {
        if (b.refuse) {
            return ack(b);
        }
        long v = (cmd.length >= 7) ? Mlan.get(cmd, 2, 4) : 0;
        switch (cmd[1]) {
            case Mlan.KEY_STROKE:
                b.keys = b.keys + (char) cmd[2];
                b.keys = b.keys.substring(Math.max(0, b.keys.length() - 15));
                break;
            case Mlan.REMOTE_KEYPAD:
                b.keypad = cmd[2];
                break;
            case Mlan.SET_SETTINGS:
                for (int i = 0; i < 12; i++) {
                    b.types[i] = cmd[2 + i];
                    b.settings[i] = (int) Mlan.get(cmd, 14 + 2 * i, 2);
                }
                b.recipe = (int) Mlan.get(cmd, 38, 4);
                b.operator = ((int) Mlan.get(cmd, 42, 4) == -1) ? b.operator : (int) Mlan.get(cmd, 42, 4);
                b.workOrder = ((int) Mlan.get(cmd, 46, 4) == -1) ? b.workOrder : (int) Mlan.get(cmd, 46, 4);
                break;
            case Mlan.SET_THRUPUT:
                b.thruput = v;
                break;
            case Mlan.SET_THRUPUT_HUNDREDTHS:
                b.thruput = Math.round(v / 100.0);
                break;
            case Mlan.SET_DOWNSTREAM_RATE:
                b.ptr = (int) v;
                break;
            case Mlan.SET_DOWNSTREAM_VOLTAGE:
                b.params.put("TCV", (int) v);
                break;
            case Mlan.SET_YIELD:
                b.yield = v;
                break;
            case Mlan.SET_PARAMETER:
                String name = new String(cmd, 2, 3, StandardCharsets.US_ASCII).trim();
                if (!b.params.containsKey(name)) {
                    return Mlan.seal(new byte[4], b.id, Mlan.ACK, (byte) 0);
                }
                b.params.put(name, (int) Mlan.get(cmd, 5, 4));
                break;
            case Mlan.CLEAR_TOTALS:
                Arrays.fill(b.totals, 0);
                b.flags |= 0x8000;
                b.newTotals = true;
                break;
            case Mlan.SOFT_STOP:
                b.stopped = 1;
                break;
            case Mlan.SOFT_START:
                b.stopped = 0;
                break;
            default:
                return null;
        }
        return ack(b);
    }

    private static byte[] ack(Blender b) {
        return Mlan.seal(new byte[4], b.id, Mlan.ACK, (byte) (b.refuse ? 0 : 6));
    }

    private static void put(byte[] r, int off, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, r, off, bytes.length);
    }
}
