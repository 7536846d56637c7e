/*
 * Converts and checks event parameter values by their declared type. Each constant pairs a
 * paratype code with two methods: convert gives the value in a canonical Java form, or null when
 * it does not fit, and example builds a sample. getParamType resolves a code or a constant name to
 * a constant. validator runs single values, or each element of an array, through validateOne,
 * which turns a null result or a numeric failure into a KemException that names the parameter
 * path. Shared helpers strip the quotes from JSON string text, parse JSON object or array text,
 * and turn epoch millis or Dates into local date-times in the system zone.
 */
package kd.isc.kem.common.constants;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;

import kd.isc.kem.common.exception.KemCommonError;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.common.util.StringUtil;

/**
 * Types of an event's parameters (the paratype of its data entry). validator checks a value of
 * the type and gives it converted; getExample gives a sample value.
 */
public enum ParamType {
    /**
     * Numbers and booleans become their toString text, so 12 gives "12" and true gives "true".
     * Maps, lists and any other object give null and so fail validation.
     */
    String("string") {
        @Override
        Object convert(Object value) {
            if (value instanceof CharSequence || value instanceof Number || value instanceof Boolean) {
                return value.toString();
            }
            return null;
        }

        @Override
        Object example() {
            return "string";
        }
    },
    /**
     * intValueExact throws ArithmeticException on a fractional part or on a value outside the int
     * range. So "1.0" gives 1, while "1.5" or 3000000000 are reported as type errors by
     * validateOne.
     */
    Integer("integer") {
        @Override
        Object convert(Object value) {
            BigDecimal number = toNumber(value);
            return number == null ? null : java.lang.Integer.valueOf(number.intValueExact());
        }

        @Override
        Object example() {
            return 0;
        }
    },
    /**
     * Same as Integer but with the long range, so 3000000000 passes here while "2.5" still fails.
     */
    Long("long") {
        @Override
        Object convert(Object value) {
            BigDecimal number = toNumber(value);
            return number == null ? null : java.lang.Long.valueOf(number.longValueExact());
        }

        @Override
        Object example() {
            return 0L;
        }
    },
    /**
     * Returns the BigDecimal that toNumber builds, with its scale kept, so "1.50" stays 1.50 and
     * is not 1.5.
     */
    Decimal("decimal") {
        @Override
        Object convert(Object value) {
            return toNumber(value);
        }

        @Override
        Object example() {
            return new BigDecimal("0.00");
        }
    },
    /**
     * Accepts a Boolean, or trimmed text of true or false in any case, or 1 or 0. A Double 1.0 has
     * the text "1.0" and so gives null, as do 2 and "yes".
     */
    Boolean("boolean") {
        @Override
        Object convert(Object value) {
            if (value instanceof java.lang.Boolean) {
                return value;
            }
            String text = value instanceof CharSequence || value instanceof Number ? value.toString().trim() : null;
            if ("true".equalsIgnoreCase(text) || "1".equals(text)) {
                return java.lang.Boolean.TRUE;
            }
            if ("false".equalsIgnoreCase(text) || "0".equals(text)) {
                return java.lang.Boolean.FALSE;
            }
            return null;
        }

        @Override
        Object example() {
            return false;
        }
    },
    /**
     * Dates and numbers, read as epoch millis, are rendered in the system zone. Text longer than
     * ten characters keeps only its first ten, so a date-time text reduces to its yyyy-MM-dd part.
     */
    Date("date") {
        @Override
        Object convert(Object value) {
            if (value instanceof java.util.Date || value instanceof Number) {
                return toLocalDateTime(value).toLocalDate().format(DATE);
            }
            java.lang.String text = unquote(value);
            if (text == null) {
                return null;
            }
            try {
                return LocalDate.parse(text.length() > 10 ? text.substring(0, 10) : text, DATE).format(DATE);
            } catch (DateTimeParseException e) {
                return null;
            }
        }

        @Override
        Object example() {
            return LocalDate.now().format(DATE);
        }
    },
    /**
     * Replacing T with a space lets ISO text such as 2020-01-01T08:00:00 parse. Text with
     * fractional seconds, or without seconds, does not match the pattern and gives null.
     */
    DateTime("datetime") {
        @Override
        Object convert(Object value) {
            if (value instanceof java.util.Date || value instanceof Number) {
                return toLocalDateTime(value).format(DATE_TIME);
            }
            java.lang.String text = unquote(value);
            if (text == null) {
                return null;
            }
            try {
                return LocalDateTime.parse(text.replace('T', ' '), DATE_TIME).format(DATE_TIME);
            } catch (DateTimeParseException e) {
                return null;
            }
        }

        @Override
        Object example() {
            return LocalDateTime.now().withNano(0).format(DATE_TIME);
        }
    },
    /**
     * Only text is accepted, because unquote returns null for numbers and Dates. LocalTime.parse
     * takes ISO forms, so "08:30" and "08:30:15.5" both pass, and the output always has whole
     * seconds.
     */
    Time("time") {
        @Override
        Object convert(Object value) {
            java.lang.String text = unquote(value);
            if (text == null) {
                return null;
            }
            try {
                return LocalTime.parse(text).withNano(0).format(TIME);
            } catch (DateTimeParseException e) {
                return null;
            }
        }

        @Override
        Object example() {
            return LocalTime.now().withNano(0).format(TIME);
        }
    },
    /**
     * Keys become strings through String.valueOf and values are kept as they are. A JSON array, or
     * text that is not a JSON object, is not a Map and gives null.
     */
    Struct("struct") {
        @Override
        Object convert(Object value) {
            Object map = parseJson(value);
            if (!(map instanceof Map)) {
                return null;
            }
            Map<java.lang.String, Object> result = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) map).entrySet()) {
                result.put(java.lang.String.valueOf(entry.getKey()), entry.getValue());
            }
            return result;
        }

        @Override
        Object example() {
            return new HashMap<java.lang.String, Object>(1);
        }
    },
    /**
     * getParamType matches this code as spelled, as well as the name Multilingual. Keys are not
     * checked against a locale pattern.
     */
    Multilingual("mulilang") {
        @Override
        Object convert(Object value) {
            Object map = parseJson(value);
            if (!(map instanceof Map)) {
                return null;
            }
            Map<java.lang.String, java.lang.String> result = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) map).entrySet()) {
                Object text = entry.getValue();
                // A nested map or list as any value rejects the whole map, while null values are
                // kept as null.
                if (text != null && !(text instanceof CharSequence) && !(text instanceof Number) && !(text instanceof java.lang.Boolean)) {
                    return null;
                }
                result.put(java.lang.String.valueOf(entry.getKey()), text == null ? null : text.toString());
            }
            return result;
        }

        @Override
        Object example() {
            Map<java.lang.String, java.lang.String> map = new HashMap<>(2);
            map.put("zh_CN", "");
            map.put("en_US", "");
            return map;
        }
    };

    /**
     * The same formatters parse and print, so every converted date, date-time and time comes out
     * in one canonical text form.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final java.lang.String code;

    ParamType(java.lang.String code) {
        this.code = code;
    }

    /**
     * The value converted to this type, or null when it is not one.
     */
    abstract Object convert(Object value);

    /**
     * Gives a single sample; getExample wraps it in a list for array parameters.
     */
    abstract Object example();

    /**
     * The type of a paratype code (any case); a blank code is String.
     */
    public static ParamType getParamType(java.lang.String code) {
        if (StringUtil.isBlank(code)) {
            return String;
        }
        // Both the lower-case code and the constant name match in any case, so "mulilang",
        // "MULILANG" and "multilingual" all give Multilingual.
        java.lang.String c = code.trim();
        return Arrays.stream(values()).filter(it -> it.code.equalsIgnoreCase(c) || it.name().equalsIgnoreCase(c)).findFirst()
                .orElseThrow(() -> new KemException(KemCommonError.CommonError, "param type “" + code + "” is not supported"));
    }

    /**
     * Checks value against this type and gives it converted: a list of converted elements when
     * isMulti (a JSON array text is read first). Throws KemException naming fullName when the
     * value does not fit.
     */
    public Object validator(java.lang.String fullName, Object value, boolean isMulti) {
        // A null value passes as null for both single and array parameters.
        if (value == null) {
            return null;
        }
        if (isMulti) {
            // An Object[] is wrapped as a list, a Collection is used as it is, and JSON array text
            // is parsed. A scalar, or JSON object text (which parses to a Map), is not a
            // Collection and fails.
            Object list = value instanceof Object[] ? Arrays.asList((Object[]) value) : parseJson(value);
            if (!(list instanceof Collection)) {
                throw new KemException(KemCommonError.CommonError, "parameter " + fullName + " must be an array of " + code + ", but is " + value);
            }
            List<Object> result = new ArrayList<>(((Collection<?>) list).size());
            // The index builds element paths such as "items[2]", so an error points at the bad
            // element.
            int i = 0;
            for (Object item : (Collection<?>) list) {
                result.add(validateOne(fullName + "[" + i + "]", item));
                i++;
            }
            return result;
        }
        return validateOne(fullName, value);
    }

    /**
     * A sample value of this type; a one-element list when isMulti.
     */
    public Object getExample(boolean isMulti) {
        Object example = example();
        return isMulti ? new ArrayList<>(Collections.singletonList(example)) : example;
    }

    private Object validateOne(java.lang.String fullName, Object value) {
        // Null elements inside an array pass as null.
        if (value == null) {
            return null;
        }
        Object result;
        try {
            // The BigDecimal constructor throws NumberFormatException on text like "abc" or a
            // Double NaN, and the exact conversions throw ArithmeticException. Both become null
            // and then a type error.
            result = convert(value);
        } catch (ArithmeticException | NumberFormatException e) {
            result = null;
        }
        if (result == null) {
            throw new KemException(KemCommonError.CommonError, "parameter " + fullName + " must be of type " + code + ", but is " + value);
        }
        return result;
    }

    private static BigDecimal toNumber(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Going through toString keeps the decimal text, so a Double 0.1 gives 0.1 and not its
        // binary expansion.
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        java.lang.String text = unquote(value);
        if (StringUtil.isBlank(text)) {
            return null;
        }
        return new BigDecimal(text.trim());
    }

    /**
     * Text of a CharSequence, with the quotes of a JSON string text taken off; null otherwise.
     */
    private static java.lang.String unquote(Object value) {
        if (!(value instanceof CharSequence)) {
            return null;
        }
        java.lang.String text = value.toString().trim();
        // A JSON-quoted text such as "\"12\"" yields 12, so numeric types also accept quoted
        // numbers.
        if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"") && JacksonUtil.isJson(text)) {
            return JacksonUtil.readValue(text, java.lang.String.class);
        }
        return text;
    }

    /**
     * Maps and collections as they are; a JSON object or array text read into one.
     */
    private static Object parseJson(Object value) {
        if (value instanceof Map || value instanceof Collection) {
            return value;
        }
        if (value instanceof CharSequence) {
            java.lang.String text = value.toString().trim();
            // Only text that starts with { or [ is tried as JSON, so plain words never reach the
            // parser.
            if ((text.startsWith("{") || text.startsWith("[")) && JacksonUtil.isJson(text)) {
                return JacksonUtil.readValue(text, new TypeReference<Object>() {
                });
            }
        }
        return null;
    }

    private static LocalDateTime toLocalDateTime(Object value) {
        // Numbers are taken as epoch millis, and longValue drops any fraction.
        long millis = value instanceof java.util.Date ? ((java.util.Date) value).getTime() : ((Number) value).longValue();
        return LocalDateTime.ofInstant(new java.util.Date(millis).toInstant(), ZoneId.systemDefault());
    }
}
