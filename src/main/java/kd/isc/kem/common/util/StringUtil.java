/*
 * Null-safe text checks in which null counts as both empty and blank, plus a substring that clamps
 * its bounds instead of throwing.
 */
package kd.isc.kem.common.util;

/**
 * Null-safe text checks.
 */
public class StringUtil {

    private StringUtil() {
    }

    public static boolean isBlank(CharSequence cs) {
        if (cs == null) {
            return true;
        }
        // Any character that Character.isWhitespace rejects makes the text not blank; an empty
        // text passes the loop and is blank.
        for (int i = 0; i < cs.length(); i++) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotBlank(CharSequence cs) {
        return !isBlank(cs);
    }

    public static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence cs) {
        return !isEmpty(cs);
    }

    /**
     * The part from start to end, both clamped to the text; null stays null.
     */
    public static String substring(String s, int start, int end) {
        if (s == null) {
            return null;
        }
        int from = Math.max(0, Math.min(start, s.length()));
        // to is never below from: "hello" with start 3 and end 10 gives from 3 and to 5, so "lo";
        // end 1 gives to 3 and an empty string.
        int to = Math.max(from, Math.min(end, s.length()));
        return s.substring(from, to);
    }
}
