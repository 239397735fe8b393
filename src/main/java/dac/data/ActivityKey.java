/*
 * Keys activity rows by time, source and type, serialized as a long and two shorts with the time
 * first. getField breaks the stored time into local calendar parts for filters and hands any other
 * name to Key.
 */
package dac.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Calendar;

/**
 * The key of an activity row (table 14): its time, source and type, so rows sort by time. Filter
 * clauses name year, month (1 to 12), day, hour, minute, second and millisecond of the local
 * time, type (the source) and subtype (the type).
 */
public class ActivityKey extends Key {
    private static final long serialVersionUID = 1L;
    public static final int CURRENT_VERSION = 1;

    private long time;
    private short source;
    private short type;

    public ActivityKey() {
        super(CURRENT_VERSION);
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public short getSource() {
        return source;
    }

    public void setSource(short source) {
        this.source = source;
    }

    public short getType() {
        return type;
    }

    public void setType(short type) {
        this.type = type;
    }

    @Override
    public long getField(String name) {
        // Calendar.getInstance uses the default time zone, so a row can answer a different hour or
        // day on a machine in another zone.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        switch (name) {
            case "year":
                return cal.get(Calendar.YEAR);
            case "month":
                // Calendar months count from 0, so January answers 1.
                return cal.get(Calendar.MONTH) + 1;
            case "day":
                return cal.get(Calendar.DAY_OF_MONTH);
            case "hour":
                return cal.get(Calendar.HOUR_OF_DAY);
            case "minute":
                return cal.get(Calendar.MINUTE);
            case "second":
                return cal.get(Calendar.SECOND);
            case "millisecond":
                return cal.get(Calendar.MILLISECOND);
            case "type":
                // Filter names and fields cross here: "type" answers source and "subtype" answers
                // type.
                return source;
            case "subtype":
                return type;
            default:
                return super.getField(name);
        }
    }

    @Override
    public void write(DataOutput out) throws IOException {
        // Field order must match read exactly: time, source, type.
        out.writeLong(time);
        out.writeShort(source);
        out.writeShort(type);
    }

    @Override
    public void read(DataInput in) throws IOException {
        time = in.readLong();
        source = in.readShort();
        type = in.readShort();
    }
}
