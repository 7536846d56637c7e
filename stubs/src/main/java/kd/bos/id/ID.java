package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the platform's id service: unique positive longs, rising, derived from the clock
 * so that ids of a later run do not meet those stored by an earlier one.
 */
public class ID {

    private static final AtomicLong LAST = new AtomicLong();

    public static long genLongId() {
        long now = System.currentTimeMillis() * 1000L;
        return LAST.updateAndGet(prev -> Math.max(prev + 1, now));
    }

    public static String genStringId() {
        return toStringId(genLongId());
    }

    public static String toStringId(long id) {
        return Long.toString(id);
    }
}
