package kd.bos.util;

/**
 * Stand-in for the platform's string helper.
 */
public class StringUtils {

    private StringUtils() {
    }

    /**
     * True for null and for "".
     */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
