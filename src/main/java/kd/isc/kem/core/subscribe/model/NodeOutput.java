/*
 * The result a subscription node passes on: a success status, the output map, an ext map of extra
 * data for the context, and an ignore flag that stops further processing. Jackson builds it
 * through the annotated constructor. ext is never null after construction, while output may be.
 */
package kd.isc.kem.core.subscribe.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import kd.isc.kem.common.model.JsonHashMap;

/**
 * 订阅节点输出
 */
public class NodeOutput implements Serializable {

    private final boolean status;
    /**
     * 是否忽略,不继续往下处理
     */
    private boolean isIgnore = false;
    private final JsonHashMap output;
    /**
     * 节点需要返回上下文的其他数据
     */
    private final JsonHashMap ext;

    @JsonCreator
    public NodeOutput(@JsonProperty("status") boolean status,
                      @JsonProperty("output") JsonHashMap output,
                      @JsonProperty("ext") JsonHashMap ext) {
        this.status = status;
        this.output = output;
        this.ext = ext == null ? new JsonHashMap() : ext;
    }

    /**
     * Factory for nodes with no extra context data; ext starts as a new empty map.
     */
    public static NodeOutput of(boolean status, JsonHashMap output) {
        return new NodeOutput(status, output, new JsonHashMap());
    }

    public boolean isStatus() {
        return status;
    }

    public JsonHashMap getOutput() {
        return output;
    }

    public JsonHashMap getExt() {
        return ext;
    }

    /**
     * Never meets a null map, because the constructor replaces a null ext with an empty one and
     * ext has no setter.
     */
    public void putExt(String key, Object value) {
        ext.put(key, value);
    }

    public boolean isIgnore() {
        return isIgnore;
    }

    public void setIgnore(boolean ignore) {
        isIgnore = ignore;
    }
}
