/*
 * Wraps one shared Jackson ObjectMapper for writing, reading, tree building and value conversion.
 * Each wrapper catches the exception Jackson declares for that operation and rethrows it as
 * KemException with CommonError, keeping the cause. isJson instead answers false when parsing
 * fails. Because every method uses the same configured mapper, text written here reads back under
 * the same rules.
 */
package kd.isc.kem.common.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import kd.isc.kem.common.exception.KemCommonError;
import kd.isc.kem.common.exception.KemException;

/**
 * JSON through one shared ObjectMapper that ignores unknown properties. Failures throw
 * KemException, except in writeValueAsString2.
 */
public class JacksonUtil {

    /**
     * Unknown JSON properties are skipped when reading into a class, and objects with no
     * serializable properties are written as {} instead of failing. The mapper is shared, so it
     * must not be reconfigured once calls have started.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    private JacksonUtil() {
    }

    public static String writeValueAsString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            // getOriginalMessage gives Jackson's message without the location suffix that
            // getMessage adds.
            throw new KemException(e, KemCommonError.CommonError, "JSON write failed: " + e.getOriginalMessage());
        }
    }

    /**
     * The same text as writeValueAsString; this is the text that is signed and encrypted, and a
     * failure comes out as it is.
     */
    public static String writeValueAsString2(Object value) throws JsonProcessingException {
        return MAPPER.writeValueAsString(value);
    }

    public static JsonNode readTree(String json) {
        try {
            return MAPPER.readTree(json);
        } catch (JsonProcessingException e) {
            throw new KemException(e, KemCommonError.CommonError, "JSON read failed: " + e.getOriginalMessage());
        }
    }

    public static <T> T readValue(String json, Class<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new KemException(e, KemCommonError.CommonError, "JSON read failed: " + e.getOriginalMessage());
        }
    }

    public static <T> T readValue(String json, TypeReference<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new KemException(e, KemCommonError.CommonError, "JSON read failed: " + e.getOriginalMessage());
        }
    }

    /**
     * convertValue reports failures as IllegalArgumentException rather than a checked exception,
     * so that is what is caught here.
     */
    public static <T> T convertValue(Object value, Class<T> type) {
        try {
            return MAPPER.convertValue(value, type);
        } catch (IllegalArgumentException e) {
            throw new KemException(e, KemCommonError.CommonError, "JSON conversion failed: " + e.getMessage());
        }
    }

    public static <T> T convertValue(Object value, TypeReference<T> type) {
        try {
            return MAPPER.convertValue(value, type);
        } catch (IllegalArgumentException e) {
            throw new KemException(e, KemCommonError.CommonError, "JSON conversion failed: " + e.getMessage());
        }
    }

    public static <T extends JsonNode> T valueToTree(Object value) {
        try {
            return MAPPER.valueToTree(value);
        } catch (IllegalArgumentException e) {
            throw new KemException(e, KemCommonError.CommonError, "JSON conversion failed: " + e.getMessage());
        }
    }

    public static <T> T treeToValue(JsonNode node, Class<T> type) {
        try {
            return MAPPER.treeToValue(node, type);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            throw new KemException(e, KemCommonError.CommonError, "JSON conversion failed: " + e.getMessage());
        }
    }

    /**
     * True when the whole text is one JSON value (object, array, string, number, true, false or
     * null).
     */
    public static boolean isJson(String text) {
        // Null, empty and whitespace-only text are rejected before parsing and count as not JSON.
        if (StringUtil.isBlank(text)) {
            return false;
        }
        try {
            // FAIL_ON_TRAILING_TOKENS makes text like {"a":1} x or 1 2 fail; without it the reader
            // would stop after the first value and answer true.
            MAPPER.readerFor(JsonNode.class).with(DeserializationFeature.FAIL_ON_TRAILING_TOKENS).readTree(text);
            return true;
        } catch (JsonProcessingException e) {
            return false;
        }
    }
}
