package kd.isc.kem.common.util;

/**
 * Value conversions.
 */
public class DataUtil {

    private DataUtil() {
    }

    /**
     * True when the value is an integral number or its text (such as "42" or "-7").
     */
    public static boolean isLong(Object value) {
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return true;
        }
        if (value == null) {
            return false;
        }
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return false;
        }
        try {
            Long.parseLong(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The value as int; null gives 0. Throws NumberFormatException for text that is not a number;
     * text beyond int's range gives Integer.MAX_VALUE or Integer.MIN_VALUE rather than wrapping.
     */
    public static int i(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return 0;
        }
        java.math.BigDecimal number = new java.math.BigDecimal(s);
        return number.max(java.math.BigDecimal.valueOf(Integer.MIN_VALUE)).min(java.math.BigDecimal.valueOf(Integer.MAX_VALUE)).intValue();
    }

    /**
     * The value as text; null stays null.
     */
    public static String s(Object value) {
        return value == null ? null : value.toString();
    }
}
