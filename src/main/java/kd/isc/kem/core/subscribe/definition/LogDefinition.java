/*
 * Log node that follows another node. It writes a Success node log for the parent context's node,
 * using that node's id, type, input, output and cost. It then returns the parent's output, so the
 * next node receives the same output as before the log step.
 */
package kd.isc.kem.core.subscribe.definition;

import kd.isc.kem.common.constants.NodeLogStatus;
import kd.isc.kem.common.model.JsonHashMap;
import kd.isc.kem.core.subscribe.handler.LogHandler;
import kd.isc.kem.core.subscribe.model.LogModel;
import kd.isc.kem.core.subscribe.model.NodeLogModel;
import kd.isc.kem.core.subscribe.model.NodeOutput;
import kd.isc.kem.core.subscribe.model.SubscriberContext;

public class LogDefinition extends ProcessorDefinition<LogDefinition, LogModel> {

    public LogDefinition(SubscriberContext parentContext) {
        super(parentContext, NodeType.LOG);
    }

    @Override
    JsonHashMap getInput(LogModel model) {
        // Takes no input of its own, because everything it records comes from the parent context.
        return NULL;
    }

    @Override
    protected NodeOutput getOutput(JsonHashMap input, LogModel model) {
        SubscriberContext context = getSubscriberContext();
        SubscriberContext.ParentSubscriberContext parent = context.getParent();
        try {
            // Any Throwable raised while building or recording the log is discarded, so logging
            // never fails this node.
            NodeLogModel nodeLogModel = new NodeLogModel(
                    parent.getSubscribeInfo().getSubInstanceId(),
                    parent.getNodeId(),
                    parent.getNodeType(),
                    NodeLogStatus.Success,
                    parent.getInput(),
                    parent.getOutput(),
                    null,
                    model.isRecordInput(),
                    1,
                    parent.getCost()
            );
            LogHandler.recordNodeLog(nodeLogModel, false);
        } catch (Throwable ignored) {
        }
        return parent.getOutput();
    }
}
