/*
 * Node definitions that may be followed by a log node. log attaches a LogDefinition, and logDef
 * lets the caller supply the factory for the log definition. Both run through wrap and the
 * BiFunction form of definitionWrap, which hands isRecordInput to the model factory. The
 * ProcessorDefinition constructor rejects a log node placed directly after another log node.
 */
package kd.isc.kem.core.subscribe.definition;

import java.util.function.BiFunction;
import java.util.function.Function;

import kd.isc.kem.core.subscribe.model.LogModel;
import kd.isc.kem.core.subscribe.model.SubscriberContext;

public abstract class LogProcessorDefinition<Type extends LogProcessorDefinition<Type, ModelType>, ModelType> extends ProcessorDefinition<Type, ModelType> {
    public LogProcessorDefinition(SubscriberContext parentContext, NodeType nodeType) {
        super(parentContext, nodeType);
    }

    public LogDefinition logDef(Function<SubscriberContext, LogDefinition> logFunction, BiFunction<SubscriberContext, Boolean, LogModel> modelFunction, boolean isRecordInput) {
        return this.wrap(() -> this.<LogDefinition, LogModel>definitionWrap(logFunction, modelFunction, isRecordInput), NodeType.LOG);
    }

    public LogDefinition log(BiFunction<SubscriberContext, Boolean, LogModel> function, boolean isRecordInput) {
        return this.wrap(() -> this.<LogDefinition, LogModel>definitionWrap(LogDefinition::new, function, isRecordInput), NodeType.LOG);
    }
}
