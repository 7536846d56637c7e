/*
 * The input handed to a target: the original node input as a JsonNode plus a map of extra data.
 * Jackson builds it through the annotated constructor. That constructor replaces a null data map
 * with an empty one, so putData never meets null.
 */
package kd.isc.kem.core.subscribe.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;

import kd.isc.kem.common.model.JsonHashMap;

/**
 * 目标输入
 */
public class TargetInput implements Serializable {

    /**
     * 原始输入数据
     */
    private final JsonNode nodeIn;

    /**
     * 目标输入扩展数据
     */
    private final JsonHashMap data;

    @JsonCreator
    public TargetInput(@JsonProperty("nodeIn") JsonNode nodeIn,
                       @JsonProperty("data") JsonHashMap data) {
        // nodeIn is kept as given and may be null; only data gets a default.
        this.nodeIn = nodeIn;
        this.data = data == null ? new JsonHashMap() : data;
    }

    public JsonNode getNodeIn() {
        return nodeIn;
    }

    public JsonHashMap getData() {
        return data;
    }

    public void putData(String key, Object value) {
        data.put(key, value);
    }
}
