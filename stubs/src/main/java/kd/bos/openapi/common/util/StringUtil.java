package kd.bos.openapi.common.util;

/**
 * Stand-in for the platform's open API string helper.
 */
public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
