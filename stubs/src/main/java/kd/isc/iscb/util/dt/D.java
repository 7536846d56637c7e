package kd.isc.iscb.util.dt;

import java.math.BigDecimal;

/**
 * Stand-in for the integration platform's data conversion helpers.
 */
public final class D {

    private D() {
    }

    /**
     * The value as text; null stays null.
     */
    public static String s(Object v) {
        if (v == null) {
            return null;
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    /**
     * Whether s is a whole number that fits a long.
     */
    public static boolean isLong(String s) {
        if (s == null) {
            return false;
        }
        try {
            Long.parseLong(s.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The value as a long: a number's long value, or a text parsed; null and blank give 0.
     */
    public static long l(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : Long.parseLong(s);
    }
}
