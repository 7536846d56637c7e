/*
 * A HashMap whose set and setAll return the map itself so puts can be chained; setAll ignores a
 * null map instead of failing.
 */
package kd.isc.kem.common.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A HashMap with chained puts.
 */
public class KHashMap<K, V> extends HashMap<K, V> {

    private static final long serialVersionUID = 1L;

    public static KHashMap<String, Object> create() {
        return new KHashMap<>();
    }

    public KHashMap<K, V> set(K key, V value) {
        put(key, value);
        return this;
    }

    public KHashMap<K, V> setAll(Map<? extends K, ? extends V> map) {
        if (map != null) {
            putAll(map);
        }
        return this;
    }
}
