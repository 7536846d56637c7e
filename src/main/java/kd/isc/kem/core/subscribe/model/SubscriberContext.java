/*
 * Holds the state of one node while a subscription runs: the shared SubscribeInfo, the node's
 * input and output, its type, id and cost. A child context is built from its parent. It reuses the
 * parent's info, keeps a read-only ParentSubscriberContext view of the parent, and takes the
 * parent's current output as nodeIn. So the parent's output should be set before the child is
 * created. Through getParent a node can walk back through earlier nodes up to the root.
 */
package kd.isc.kem.core.subscribe.model;

import java.io.Serializable;

import kd.bos.id.ID;
import kd.isc.kem.common.model.JsonHashMap;
import kd.isc.kem.common.util.KemAssert;
import kd.isc.kem.core.event.Event;
import kd.isc.kem.core.subscribe.definition.NodeType;

/**
 * 订阅上下文
 */
public class SubscriberContext implements Serializable {

    private final SubscribeInfo info;
    /**
     * 节点输入,即父节点输出
     */
    private NodeOutput nodeIn;
    /**
     * 节点输入
     */
    private JsonHashMap input;
    /**
     * 节点输出
     */
    private NodeOutput output;
    /**
     * 父节点上下文
     */
    private ParentSubscriberContext parent;
    /**
     * 节点类型
     */
    private NodeType nodeType;
    /**
     * 节点id
     */
    private long nodeId;
    /**
     * 花费时长
     */
    private long cost;

    /**
     * nodeIn is read once here, so an output the parent sets later does not reach this child's
     * nodeIn, though getParent().getOutput() will see it. Each child gets a fresh id from
     * ID.genLongId.
     */
    public SubscriberContext(SubscriberContext parentContext, NodeType nodeType) {
        this(parentContext.getInfo());
        this.parent = new ParentSubscriberContext(parentContext);
        this.nodeIn = parent.getOutput();
        this.nodeType = nodeType;
        this.nodeId = ID.genLongId();
    }

    /**
     * Root constructor: parent, nodeIn and nodeType stay null and nodeId stays 0.
     */
    public SubscriberContext(SubscribeInfo info) {
        KemAssert.notNull(info, "info must not be null");
        this.info = info;
    }

    public SubscribeInfo getInfo() {
        return info;
    }

    public Event getEvent() {
        return info.getEvent();
    }

    public ParentSubscriberContext getParent() {
        return this.parent;
    }

    public NodeOutput getNodeIn() {
        return nodeIn;
    }

    /**
     * Private, so input and output are readable only here and through the nested
     * ParentSubscriberContext.
     */
    private JsonHashMap getInput() {
        return input;
    }

    private NodeOutput getOutput() {
        return output;
    }

    /**
     * 设置节点输入
     *
     * @param input 节点输入
     */
    public void setInput(JsonHashMap input) {
        this.input = input;
    }

    /**
     * 设置节点输出
     *
     * @param output 节点输出
     */
    public void setOutput(NodeOutput output) {
        this.output = output;
    }

    public NodeType getNodeType() {
        return nodeType;
    }

    public long getNodeId() {
        return nodeId;
    }

    public long getCost() {
        return cost;
    }

    public void setCost(long cost) {
        this.cost = cost;
    }

    /**
     * A getter-only view that delegates each call to the wrapped context. A child can read its
     * parent's input and output through it but cannot set them.
     */
    public static class ParentSubscriberContext implements Serializable {

        private final SubscriberContext context;

        public ParentSubscriberContext(SubscriberContext context) {
            this.context = context;
        }

        public ParentSubscriberContext getParent() {
            return context.getParent();
        }

        public JsonHashMap getInput() {
            return context.getInput();
        }

        public NodeOutput getOutput() {
            return context.getOutput();
        }

        public NodeOutput getNodeIn() {
            return context.getNodeIn();
        }

        public long getNodeId() {
            return context.getNodeId();
        }

        public NodeType getNodeType() {
            return context.getNodeType();
        }

        public SubscribeInfo getSubscribeInfo() {
            return context.getInfo();
        }

        public long getCost() {
            return context.getCost();
        }

        @Override
        public String toString() {
            return "ParentSubscriberContext{" +
                    "context=" + context +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "SubscriberContext{" +
                "info=" + info +
                ", nodeId=" + nodeId +
                ", nodeIn=" + nodeIn +
                ", input=" + input +
                ", output=" + output +
                ", nodeType=" + nodeType +
                '}';
    }
}
