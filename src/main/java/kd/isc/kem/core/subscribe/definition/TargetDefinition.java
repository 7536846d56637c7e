/*
 * Defines the target node of a subscription: its input is the parent node's output held in the
 * context, and its own output is a successful NULL. The plain constructor makes a first run over
 * all target entries, while the retry constructor marks a retry limited to one target id.
 * forEach() starts the chain through TargetForEachDefinition and TargetExecuteDefinition that runs
 * the entries.
 */
package kd.isc.kem.core.subscribe.definition;

import java.util.Collections;
import java.util.List;

import kd.isc.kem.common.model.JsonHashMap;
import kd.isc.kem.common.util.KemAssert;
import kd.isc.kem.core.subscribe.model.NodeOutput;
import kd.isc.kem.core.subscribe.model.SubscriberContext;
import kd.isc.kem.core.subscribe.model.TargetModel;
import kd.isc.kem.core.subscribe.model.TargetRetryModel;

public class TargetDefinition extends ProcessorDefinition<TargetDefinition, TargetModel> {

    /**
     * Both flags keep these defaults unless the retry constructor is used.
     */
    private boolean isRetry = false;
    private boolean isAutoRetry = true;
    private TargetRetryModel targetRetryModel;

    public TargetDefinition(SubscriberContext subscriberContext) {
        super(subscriberContext, NodeType.TARGET);
    }

    public TargetDefinition(SubscriberContext subscriberContext, TargetRetryModel targetRetryModel, boolean isAutoRetry) {
        this(subscriberContext);
        this.isRetry = true;
        // Only a positive target id is accepted, because getTargetIds hands it to the entry filter
        // in TargetExecuteDefinition.
        KemAssert.isTrue(targetRetryModel.getTargetId() > 0, "targetId must be not null");
        this.targetRetryModel = targetRetryModel;
        this.isAutoRetry = isAutoRetry;
    }

    @Override
    JsonHashMap getInput(TargetModel param) {
        // 父级节点的输出，就是TargetDefinition的输入参数
        return getSubscriberContext().getNodeIn().getOutput();
    }

    @Override
    NodeOutput getOutput(JsonHashMap input, TargetModel param) {
        return NodeOutput.of(Boolean.TRUE, NULL);
    }

    public TargetForEachDefinition forEach() {
        return new TargetForEachDefinition(this);
    }

    public boolean isRetry() {
        return isRetry;
    }

    public List<Long> getTargetIds() {
        // Without a retry model the list is empty; with one it holds just that model's target id,
        // e.g. [42].
        return getTargetRetryModel() == null ? Collections.emptyList()
                : Collections.singletonList(getTargetRetryModel().getTargetId());
    }

    public int getRetrySeq() {
        // A first run counts as sequence 1; a retry takes its sequence from the model.
        return getTargetRetryModel() == null ? 1 : getTargetRetryModel().getRetrySeq();
    }

    public boolean isAutoRetry() {
        return isAutoRetry;
    }

    public TargetRetryModel getTargetRetryModel() {
        return targetRetryModel;
    }
}
