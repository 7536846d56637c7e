/*
 * Holds one flag, fixed at construction, that says whether a node's input should be recorded in
 * its log.
 */
package kd.isc.kem.core.subscribe.model;

import java.io.Serializable;

/**
 * 日志记录配置
 */
public class LogModel implements Serializable {

    /**
     * 记录节点输入
     */
    private final boolean isRecordInput;

    public LogModel(boolean isRecordInput) {
        this.isRecordInput = isRecordInput;
    }

    public boolean isRecordInput() {
        return isRecordInput;
    }
}
