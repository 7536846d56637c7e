/*
 * Conversion runs through one private path: a DynamicObject becomes its primary key unless a
 * DynamicObject class is asked for, then String, Boolean and Date targets have their own branches,
 * and every other target is read as a BigDecimal and narrowed to the asked type, so a failure in
 * any branch reaches the public method as a RuntimeException.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the platform's value converter: converts a value to the asked class
 * ("1" → true, "5" → 5, a reference → its id).
 */
public class ObjectConverter {

    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};

    /**
     * Converts value to clz; null stays null. A value that does not convert throws when
     * throwOnFail is set, else gives null.
     */
    public static Object convert(Object value, Class<?> clz, boolean throwOnFail) {
        try {
            return convert(value, clz);
        } catch (RuntimeException e) {
            if (throwOnFail) {
                throw e;
            }
            return null;
        }
    }

    private static Object convert(Object value, Class<?> clz) {
        if (value instanceof DynamicObject && !DynamicObject.class.isAssignableFrom(clz)) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || clz == null || clz == Object.class || clz.isInstance(value) && !(value instanceof Date && clz == Date.class && value instanceof java.sql.Timestamp)) {
            return value;
        }
        if (clz == String.class) {
            if (value instanceof Date) {
                return new SimpleDateFormat(DATE_FORMATS[1]).format((Date) value);
            }
            if (value instanceof BigDecimal) {
                return ((BigDecimal) value).toPlainString();
            }
            if (value instanceof Boolean) {
                return (Boolean) value ? "1" : "0";
            }
            return value.toString();
        }
        if (clz == Boolean.class || clz == boolean.class) {
            if (value instanceof Boolean) {
                return value;
            }
            if (value instanceof Number) {
                return ((Number) value).intValue() != 0;
            }
            String s = value.toString().trim();
            if ("1".equals(s) || "true".equalsIgnoreCase(s)) {
                return Boolean.TRUE;
            }
            if ("0".equals(s) || "false".equalsIgnoreCase(s) || s.isEmpty()) {
                return Boolean.FALSE;
            }
            throw new IllegalArgumentException("not a boolean: " + s);
        }
        if (clz == Date.class) {
            if (value instanceof Date) {
                return new Date(((Date) value).getTime());
            }
            if (value instanceof Number) {
                return new Date(((Number) value).longValue());
            }
            String s = value.toString().trim();
            if (s.isEmpty()) {
                return null;
            }
            for (String f : DATE_FORMATS) {
                try {
                    SimpleDateFormat fmt = new SimpleDateFormat(f);
                    fmt.setLenient(false);
                    return fmt.parse(s);
                } catch (ParseException ignored) {
                    // the next format
                }
            }
            throw new IllegalArgumentException("not a date: " + s);
        }
        BigDecimal num = toNumber(value);
        if (num == null) {
            return null;
        }
        if (clz == Long.class || clz == long.class) {
            return num.longValue();
        }
        if (clz == Integer.class || clz == int.class) {
            return num.intValue();
        }
        if (clz == BigDecimal.class) {
            return num;
        }
        if (clz == Double.class || clz == double.class) {
            return num.doubleValue();
        }
        if (clz == Short.class || clz == short.class) {
            return num.shortValue();
        }
        if (clz == Float.class || clz == float.class) {
            return num.floatValue();
        }
        throw new IllegalArgumentException("cannot convert " + value.getClass().getName() + " to " + clz.getName());
    }

    private static BigDecimal toNumber(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Date) {
            return BigDecimal.valueOf(((Date) value).getTime());
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number: " + s, e);
        }
    }
}
