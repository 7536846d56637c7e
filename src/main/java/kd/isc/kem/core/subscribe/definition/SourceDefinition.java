/*
 * Produces the source node's result from the subscriber context's event: the input is the shared
 * NULL map, and the output is the event's data, marked successful. Non-cron events have their data
 * types fixed in place first.
 */
package kd.isc.kem.core.subscribe.definition;

import kd.isc.kem.common.model.JsonHashMap;
import kd.isc.kem.core.event.Event;
import kd.isc.kem.core.event.EventDataPropUtil;
import kd.isc.kem.core.subscribe.model.NodeOutput;
import kd.isc.kem.core.subscribe.model.SourceModel;
import kd.isc.kem.core.subscribe.model.SubscriberContext;

public class SourceDefinition extends LogProcessorDefinition<SourceDefinition, SourceModel> {

    public SourceDefinition(SubscriberContext subscriberContext) {
        super(subscriberContext, NodeType.SOURCE);
    }

    @Override
    JsonHashMap getInput(SourceModel param) {
        return NULL;
    }

    @Override
    NodeOutput getOutput(JsonHashMap input, SourceModel param) {
        Event event = getSubscriberContext().getEvent();
        // Cron events skip the type fix, so their data is passed on as it is.
        if (!Event.isCronEvent(event)) {
            // 不是定时事件
            EventDataPropUtil.fixEventDataType(event);
        }
        return NodeOutput.of(Boolean.TRUE, event.getData());
    }
}
