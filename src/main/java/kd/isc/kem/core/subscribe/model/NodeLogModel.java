/*
 * Carries the log record of one node run in a subscription instance: ids, node type, status,
 * input, output, exception, elapsed time and retry data. The constructor fills the core fields.
 * actionName, actionTypeId and targetMsgId start as null and isAutoRetry starts as true, so
 * callers set these through setters afterwards. Every field has a setter, so one instance can be
 * updated as a node's status changes.
 */
package kd.isc.kem.core.subscribe.model;

import java.io.Serializable;

import kd.isc.kem.common.constants.NodeLogStatus;
import kd.isc.kem.core.subscribe.definition.NodeType;

/**
 * 节点日志数据
 */
public class NodeLogModel implements Serializable {

    /**
     * 实例ID
     */
    private long subInstanceId;
    /**
     * 节点ID
     */
    private long nodeId;
    /**
     * 节点类型 START/SOURCE/FILTER/TARGET
     */
    private NodeType nodeType;
    /**
     * 节点状态
     */
    private NodeLogStatus nodeLogStatus;
    /**
     * 节点输入，为空时，表示父类输出
     */
    private Object input;
    /**
     * 节点输出
     */
    private Object output;
    /**
     * 节点异常
     */
    private Throwable exception;
    /**
     * 是否记录输入
     */
    private boolean isRecordInput;
    /**
     * 失败重试次数
     */
    private int targetRetrySeq;
    /**
     * 是否自动重试
     */
    private boolean isAutoRetry = true;
    /**
     * 目标
     */
    private String actionName;
    /**
     * These are boxed Long, unlike the primitive ids above, so null can mean "not set"; both stay
     * null until their setters are called.
     */
    private Long actionTypeId;
    private Long targetMsgId;
    /**
     * 花费时长
     */
    private long cost;

    public NodeLogModel(long subInstanceId, long nodeId, NodeType nodeType, NodeLogStatus nodeLogStatus,
                        Object input, Object output, Throwable exception, boolean isRecordInput,
                        int targetRetrySeq, long cost) {

        this.subInstanceId = subInstanceId;
        this.nodeId = nodeId;
        this.nodeType = nodeType;
        this.nodeLogStatus = nodeLogStatus;
        // input is stored whatever isRecordInput says; this class only keeps the flag and does not
        // drop the input itself.
        this.input = input;
        this.output = output;
        this.exception = exception;
        this.isRecordInput = isRecordInput;
        this.targetRetrySeq = targetRetrySeq;
        this.cost = cost;
    }

    public long getSubInstanceId() {
        return subInstanceId;
    }

    public void setSubInstanceId(long subInstanceId) {
        this.subInstanceId = subInstanceId;
    }

    public long getNodeId() {
        return nodeId;
    }

    public void setNodeId(long nodeId) {
        this.nodeId = nodeId;
    }

    public NodeType getNodeType() {
        return nodeType;
    }

    public void setNodeType(NodeType nodeType) {
        this.nodeType = nodeType;
    }

    public NodeLogStatus getNodeLogStatus() {
        return nodeLogStatus;
    }

    public void setNodeLogStatus(NodeLogStatus nodeLogStatus) {
        this.nodeLogStatus = nodeLogStatus;
    }

    public Object getInput() {
        return input;
    }

    public void setInput(Object input) {
        this.input = input;
    }

    public Object getOutput() {
        return output;
    }

    public void setOutput(Object output) {
        this.output = output;
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    public boolean isRecordInput() {
        return isRecordInput;
    }

    /**
     * The setter drops the "is" prefix, so the getter isRecordInput and this setter form one
     * JavaBean boolean property.
     */
    public void setRecordInput(boolean recordInput) {
        isRecordInput = recordInput;
    }

    public int getTargetRetrySeq() {
        return targetRetrySeq;
    }

    public void setTargetRetrySeq(int targetRetrySeq) {
        this.targetRetrySeq = targetRetrySeq;
    }

    public long getCost() {
        return cost;
    }

    public void setCost(long cost) {
        this.cost = cost;
    }

    /**
     * Returns true unless setAutoRetry(false) has been called, because the field initializer sets
     * true and the constructor never touches it.
     */
    public boolean isAutoRetry() {
        return isAutoRetry;
    }

    public void setAutoRetry(boolean autoRetry) {
        isAutoRetry = autoRetry;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public Long getActionTypeId() {
        return actionTypeId;
    }

    public void setActionTypeId(Long actionTypeId) {
        this.actionTypeId = actionTypeId;
    }

    public Long getTargetMsgId() {
        return targetMsgId;
    }

    public void setTargetMsgId(Long targetMsgId) {
        this.targetMsgId = targetMsgId;
    }
}
