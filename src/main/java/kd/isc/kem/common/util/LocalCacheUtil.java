package kd.isc.kem.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A cache in this JVM: values by type and key.
 */
public class LocalCacheUtil {

    private static final Map<String, Map<String, Object>> CACHE = new ConcurrentHashMap<>();

    private LocalCacheUtil() {
    }

    /**
     * The cached value, or null.
     */
    public static Object getCacheByKey(String type, String key) {
        Map<String, Object> values = CACHE.get(type);
        return values == null ? null : values.get(key);
    }

    /**
     * Caches value under type and key; a null value removes the entry.
     */
    public static void setCacheByKey(String type, String key, Object value) {
        Map<String, Object> values = CACHE.computeIfAbsent(type, it -> new ConcurrentHashMap<>());
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    /**
     * Drops every value of the type.
     */
    public static void clear(String type) {
        CACHE.remove(type);
    }
}
