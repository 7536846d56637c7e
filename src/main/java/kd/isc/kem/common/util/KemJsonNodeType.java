/*
 * Converts a Jackson tree into plain Java values. Each constant is named after a JsonNodeType and
 * converts nodes of that type, and arrays and objects recurse through getValue.
 */
package kd.isc.kem.common.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.POJONode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns a JsonNode into a plain Java value by its node type.
 */
public enum KemJsonNodeType {
    ARRAY {
        @Override
        Object value(JsonNode node) {
            List<Object> list = new ArrayList<>(node.size());
            // Each element goes back through getValue, so nested arrays and objects become nested
            // lists and maps.
            node.elements().forEachRemaining(it -> list.add(getValue(it)));
            return list;
        }
    },
    OBJECT {
        @Override
        Object value(JsonNode node) {
            // LinkedHashMap keeps the fields in the order they appear in the JSON text.
            Map<String, Object> map = new LinkedHashMap<>(node.size());
            node.fields().forEachRemaining(it -> map.put(it.getKey(), getValue(it.getValue())));
            return map;
        }
    },
    STRING {
        @Override
        Object value(JsonNode node) {
            return node.textValue();
        }
    },
    NUMBER {
        @Override
        Object value(JsonNode node) {
            return node.numberValue();
        }
    },
    BOOLEAN {
        @Override
        Object value(JsonNode node) {
            return node.booleanValue();
        }
    },
    BINARY {
        @Override
        Object value(JsonNode node) {
            try {
                // If reading the bytes fails, the node's text is returned instead.
                return node.binaryValue();
            } catch (IOException e) {
                return node.asText();
            }
        }
    },
    POJO {
        @Override
        Object value(JsonNode node) {
            return ((POJONode) node).getPojo();
        }
    },
    NULL {
        @Override
        Object value(JsonNode node) {
            return null;
        }
    };

    abstract Object value(JsonNode node);

    /**
     * Objects give maps, arrays lists, text a String, numbers their Number; null, missing and
     * JSON null give null.
     */
    public static Object getValue(JsonNode node) {
        if (node == null || node.isMissingNode()) {
            return null;
        }
        // Looks the constant up by the JsonNodeType name, so the constant names must match it
        // exactly; MISSING has no constant, which is why missing nodes are answered above.
        return valueOf(node.getNodeType().name()).value(node);
    }
}
