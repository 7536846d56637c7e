package kd.isc.kem.common.util;

/**
 * Settings of the event mesh, read from Java system properties.
 */
public class ConfigHelper {

    /**
     * Largest event body, in bytes (characters of its JSON text).
     */
    public static final String KEM_MAX_BODY_SIZE = "kem.maxBodySize";

    private static final int DEFAULT_MAX_BODY_SIZE = 1024 * 1024;

    private ConfigHelper() {
    }

    /**
     * The setting kem.maxBodySize; 1 MiB when it is missing or not a positive number.
     */
    public static int getKemMaxBodySize() {
        String value = System.getProperty(KEM_MAX_BODY_SIZE);
        if (DataUtil.isLong(value)) {
            long size = Long.parseLong(value.trim());
            if (size > 0 && size <= Integer.MAX_VALUE) {
                return (int) size;
            }
        }
        return DEFAULT_MAX_BODY_SIZE;
    }

    /**
     * The system parameter key, or defaultValue when it is not set.
     */
    public static String getSystemParam(String key, String defaultValue) {
        String value = System.getProperty(key);
        return value == null ? defaultValue : value;
    }
}
