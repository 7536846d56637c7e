/*
 * Wraps a Jackson JsonNode so that field lookups behave like Optional. A missing field either
 * yields a fallback or throws a KemException made by one shared supplier. get and withArray throw
 * on a missing value, while orElse and orElseGet fall back to a default. Every method reads the
 * same wrapped node, which is fixed at creation.
 */
package kd.isc.kem.core.subscribe.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.Serializable;
import java.util.Optional;
import java.util.function.Supplier;

import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.core.exception.KemCoreError;

/**
 * JsonNode扩展
 */
public class JsonNodeExt implements Serializable {

    private final JsonNode jsonNode;

    private JsonNodeExt(JsonNode jsonNode) {
        this.jsonNode = jsonNode;
    }

    public JsonNode getJsonNode() {
        return jsonNode;
    }

    public static JsonNodeExt of(JsonNode jsonNode) {
        return new JsonNodeExt(jsonNode);
    }

    /**
     * Throws KemException when the field is absent. Jackson's get also returns null on a
     * non-object node, so that case throws too.
     */
    public JsonNode get(String fieldName) {
        return orElseThrow(fieldName, getKemExceptionSupplier(fieldName));
    }

    public ArrayNode withArray(String propertyName) {
        Optional<ArrayNode> optional = ofNullable(jsonNode.withArray(propertyName));
        return optional.orElseThrow(getKemExceptionSupplier(propertyName));
    }

    public JsonNode orElse(String fieldName, JsonNode other) {
        Optional<JsonNode> optional = ofNullable(jsonNode.get(fieldName));
        return optional.orElse(other);
    }

    /**
     * The supplier runs only when the field is missing, whereas orElse takes a fallback the caller
     * has already built.
     */
    public JsonNode orElseGet(String fieldName, Supplier<JsonNode> other) {
        Optional<JsonNode> optional = ofNullable(jsonNode.get(fieldName));
        return optional.orElseGet(other);
    }

    public JsonNode orElseThrow(String fieldName, Supplier<KemException> exceptionSupplier) {
        Optional<JsonNode> optional = ofNullable(jsonNode.get(fieldName));
        return optional.orElseThrow(exceptionSupplier);
    }

    private <T extends JsonNode> Optional<T> ofNullable(T jsonNode) {
        return Optional.ofNullable(jsonNode);
    }

    /**
     * A new exception is built on each call, so each one names its own field; for example,
     * fieldName "data" gives the message "data not found".
     */
    private Supplier<KemException> getKemExceptionSupplier(String fieldName) {
        return () -> new KemException(KemCoreError.CoreError, new Object[]{fieldName + " not found"});
    }
}
