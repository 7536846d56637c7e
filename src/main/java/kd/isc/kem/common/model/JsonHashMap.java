package kd.isc.kem.common.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A string-keyed map that Jackson reads and writes as a JSON object.
 */
public class JsonHashMap extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public JsonHashMap() {
        super();
    }

    public JsonHashMap(int initialCapacity) {
        super(initialCapacity);
    }

    public JsonHashMap(Map<String, ?> map) {
        super(map);
    }

    /**
     * The value as text, or null when it is missing.
     */
    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Puts the value and returns this map, for chained calls.
     */
    public JsonHashMap set(String key, Object value) {
        put(key, value);
        return this;
    }
}
