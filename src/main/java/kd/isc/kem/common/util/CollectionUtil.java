/*
 * Null-safe emptiness checks: a null collection or map counts as empty, the same as one with no
 * entries.
 */
package kd.isc.kem.common.util;

import java.util.Collection;
import java.util.Map;

/**
 * Null-safe collection checks.
 */
public class CollectionUtil {

    private CollectionUtil() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
