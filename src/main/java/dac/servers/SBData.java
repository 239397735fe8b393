/*
 * Holds a blender's shadow snapshot and stores it as a fixed record. write and read handle the
 * same fields in the same order: the two totals, then each hopper's steady and average share
 * interleaved, then the time and the state. The setters are package-only, so only this package
 * fills a snapshot.
 */
package dac.servers;

import com.maguire.gg.common.DeviceState;
import dac.data.Data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A shadow snapshot (table 381): steady and average thruput, each hopper's share of both, the
 * time and the blender state.
 */
public class SBData extends Data {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 1;

    private long thruput;
    private long aveThruput;
    /**
     * Indexed 0 to 11 by hopper; a setter given an index outside that range throws.
     */
    private final long[] componentThruput = new long[12];
    private final long[] aveComponentThruput = new long[12];
    private long timeStamp;
    private DeviceState state = DeviceState.UNKNOWN;

    public SBData() {
        super(CURRENT_VERSION);
    }

    void setThruput(long thruput) {
        this.thruput = thruput;
    }

    void setAveThruput(long aveThruput) {
        this.aveThruput = aveThruput;
    }

    void setComponentThruput(int hopper, long value) {
        componentThruput[hopper] = value;
    }

    void setAveComponentThruput(int hopper, long value) {
        aveComponentThruput[hopper] = value;
    }

    void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    void setState(DeviceState state) {
        this.state = state;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeLong(thruput);
        out.writeLong(aveThruput);
        for (int i = 0; i < 12; i++) {
            out.writeLong(componentThruput[i]);
            out.writeLong(aveComponentThruput[i]);
        }
        out.writeLong(timeStamp);
        // The state is stored as its ordinal in one byte, making 217 bytes in all (27 longs and a
        // byte), so reordering DeviceState's constants changes what stored records mean.
        out.writeByte(state.ordinal());
    }

    @Override
    public void read(DataInput in) throws IOException {
        thruput = in.readLong();
        aveThruput = in.readLong();
        for (int i = 0; i < 12; i++) {
            componentThruput[i] = in.readLong();
            aveComponentThruput[i] = in.readLong();
        }
        timeStamp = in.readLong();
        state = DeviceState.values()[in.readByte()];
    }
}
