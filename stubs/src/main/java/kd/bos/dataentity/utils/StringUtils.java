package kd.bos.dataentity.utils;

/**
 * Stand-in for the platform's string helper.
 */
public class StringUtils {

    public static boolean isNotBlank(String s) {
        return s != null && !s.trim().isEmpty();
    }
}
