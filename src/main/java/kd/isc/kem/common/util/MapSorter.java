package kd.isc.kem.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sorts map keys at every level, so equal data always gives the same JSON text.
 */
public class MapSorter {

    private MapSorter() {
    }

    /**
     * A copy of map whose keys, and the keys of every nested map (lists included), are in
     * ascending text order.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> sortNestedMapByKey(Map<String, ?> map) {
        return (Map<String, Object>) sortValue(map);
    }

    private static Object sortValue(Object value) {
        if (value instanceof Map) {
            List<Map.Entry<?, ?>> entries = new ArrayList<>(((Map<?, ?>) value).entrySet());
            entries.sort((a, b) -> String.valueOf(a.getKey()).compareTo(String.valueOf(b.getKey())));
            Map<Object, Object> sorted = new LinkedHashMap<>(entries.size() * 2);
            for (Map.Entry<?, ?> entry : entries) {
                sorted.put(entry.getKey(), sortValue(entry.getValue()));
            }
            return sorted;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>(((Collection<?>) value).size());
            for (Object item : (Collection<?>) value) {
                list.add(sortValue(item));
            }
            return list;
        }
        return value;
    }
}
