/*
 * Defines the start node, which takes no input and reports success with the shared NULL map as its
 * output.
 */
package kd.isc.kem.core.subscribe.definition;

import kd.isc.kem.common.model.JsonHashMap;
import kd.isc.kem.core.subscribe.model.NodeOutput;
import kd.isc.kem.core.subscribe.model.StartModel;
import kd.isc.kem.core.subscribe.model.SubscriberContext;

public class StartDefinition extends ProcessorDefinition<StartDefinition, StartModel> {

    public StartDefinition(SubscriberContext subscriberContext) {
        super(subscriberContext, NodeType.START);
    }

    @Override
    JsonHashMap getInput(StartModel param) {
        return NULL;
    }

    @Override
    NodeOutput getOutput(JsonHashMap input, StartModel param) {
        // The status is TRUE whatever the context holds, and nothing from the event is carried in
        // the output.
        return NodeOutput.of(Boolean.TRUE, NULL);
    }

}
