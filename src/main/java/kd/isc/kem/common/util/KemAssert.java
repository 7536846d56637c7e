/*
 * Precondition checks that throw KemException with CommonError and the caller's message when a
 * condition fails, and do nothing otherwise.
 */
package kd.isc.kem.common.util;

import java.util.Map;

import kd.isc.kem.common.exception.KemCommonError;
import kd.isc.kem.common.exception.KemException;

/**
 * Checks that throw KemException with the given message.
 */
public class KemAssert {

    private KemAssert() {
    }

    public static void isTrue(boolean expression, String message) {
        if (!expression) {
            throw new KemException(KemCommonError.CommonError, message);
        }
    }

    public static void notNull(Object object, String message) {
        isTrue(object != null, message);
    }

    public static void notBlank(String text, String message) {
        isTrue(StringUtil.isNotBlank(text), message);
    }

    /**
     * Same test as notBlank: whitespace-only text fails here too.
     */
    public static void hasText(String text, String message) {
        isTrue(StringUtil.isNotBlank(text), message);
    }

    /**
     * A null map fails the same way as an empty one.
     */
    public static void notEmpty(Map<?, ?> map, String message) {
        isTrue(!CollectionUtil.isEmpty(map), message);
    }
}
