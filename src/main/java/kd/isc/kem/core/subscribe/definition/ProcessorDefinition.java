/*
 * Common machinery for each node of a subscription chain. Each definition gets its own
 * SubscriberContext, a child of the caller's, when it is constructed. Chaining methods such as
 * filter or targets build the next node through wrap, definitionWrap and endDefinition, and
 * endDefinition runs that node at once through execute, which calls getInput and then getOutput.
 * The context keeps the node's input, output and cost for the next node; LogDefinition reads them
 * from there. A skipped node yields null, and a failure is written once as a Fail node log and
 * then rethrown as a CoreError KemException.
 */
package kd.isc.kem.core.subscribe.definition;

import com.google.common.base.Stopwatch;

import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.kem.common.constants.LogStatus;
import kd.isc.kem.common.constants.NodeLogStatus;
import kd.isc.kem.common.exception.ExceptionUtil;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.common.model.JsonHashMap;
import kd.isc.kem.common.util.KemAssert;
import kd.isc.kem.common.util.LogUtil;
import kd.isc.kem.core.exception.KemCoreError;
import kd.isc.kem.core.subscribe.handler.LogHandler;
import kd.isc.kem.core.subscribe.model.FilterModel;
import kd.isc.kem.core.subscribe.model.NodeLogModel;
import kd.isc.kem.core.subscribe.model.NodeOutput;
import kd.isc.kem.core.subscribe.model.SourceModel;
import kd.isc.kem.core.subscribe.model.SubscribeInfo;
import kd.isc.kem.core.subscribe.model.SubscriberContext;
import kd.isc.kem.core.subscribe.model.TargetModel;
import kd.isc.kem.core.subscribe.model.TargetRetryModel;

public abstract class ProcessorDefinition<Type extends ProcessorDefinition<Type, ModelType>, ModelType> extends OptionalIdentifiedDefinition<Type> {

    protected static final Log LOG = LogFactory.getLog(ProcessorDefinition.class);
    /**
     * Typed null returned by nodes that take no input, such as LogDefinition.
     */
    protected static final JsonHashMap NULL = null;

    private final SubscriberContext subscriberContext;
    private final NodeType nodeType;

    /**
     * @param parentContext 父级
     * @param nodeType      当前节点
     */
    public ProcessorDefinition(SubscriberContext parentContext, NodeType nodeType) {
        KemAssert.notNull(parentContext, "parentContext must not be null");
        KemAssert.notNull(nodeType, "nodeType must not be null");
        // A LOG node directly under a LOG context is refused, so log nodes cannot be chained back
        // to back.
        if (NodeType.LOG == nodeType && NodeType.LOG == parentContext.getNodeType()) {
            throw new KemException(KemCoreError.CoreError, "cannot have connected log nodes");
        }
        // The child context is created from the parent here, so each node reads its predecessor
        // through its own context.
        this.subscriberContext = new SubscriberContext(parentContext, nodeType);
        this.nodeType = nodeType;
        LogUtil.info(LOG, super.getClass().getName() + ": " + nodeType + "\uff1a" + subscriberContext);
    }

    public SourceDefinition source(Function<SubscriberContext, SourceModel> function) {
        return this.wrap(() -> this.<SourceDefinition, SourceModel>definitionWrap(SourceDefinition::new, function), NodeType.SOURCE);
    }

    public FilterDefinition filter(Function<SubscriberContext, FilterModel> function) {
        return this.wrap(() -> this.<FilterDefinition, FilterModel>definitionWrap(FilterDefinition::new, function), NodeType.FILTER);
    }

    /**
     * Wrapped in Optional because endDefinition returns null when the previous node's status is
     * false.
     */
    public Optional<TargetDefinition> targets(Function<SubscriberContext, TargetModel> function) {
        Function<SubscriberContext, TargetDefinition> definitionFunction = TargetDefinition::new;
        return Optional.ofNullable(this.wrap(() -> this.<TargetDefinition, TargetModel>definitionWrap(definitionFunction, function), NodeType.TARGET));
    }

    /**
     * Same as targets, except that the TargetDefinition also carries the retry model and the
     * isAutoRetry flag.
     */
    public Optional<TargetDefinition> retryTargets(Function<SubscriberContext, TargetModel> function, TargetRetryModel model, boolean isAutoRetry) {
        Function<SubscriberContext, TargetDefinition> definitionFunction = it -> new TargetDefinition(it, model, isAutoRetry);
        return Optional.ofNullable(this.wrap(() -> this.<TargetDefinition, TargetModel>definitionWrap(definitionFunction, function), NodeType.TARGET));
    }

    <Def extends ProcessorDefinition<Def, Model>, Model> Def definitionWrap(Function<SubscriberContext, Def> definitionFunction, BiFunction<SubscriberContext, Boolean, Model> modelBiFunction, boolean isRecordInput) {
        // Package-private form used by LogProcessorDefinition; the model factory also receives
        // isRecordInput.
        SubscriberContext parentContext = this.getSubscriberContext();
        Def definition = definitionFunction.apply(parentContext);
        KemAssert.notNull(definition, "definition must not be null");
        Model model = modelBiFunction.apply(definition.getSubscriberContext(), isRecordInput);
        KemAssert.notNull(model, "model must not be null");
        return this.endDefinition(definition, model);
    }

    /**
     * Builds the definition first, so the model function receives the new node's child context;
     * the pair is then run through endDefinition.
     */
    private <Def extends ProcessorDefinition<Def, Model>, Model> Def definitionWrap(Function<SubscriberContext, Def> definitionFunction, Function<SubscriberContext, Model> function) {
        SubscriberContext parentContext = this.getSubscriberContext();
        Def definition = definitionFunction.apply(parentContext);
        KemAssert.notNull(definition, "definition must not be null");
        Model model = function.apply(definition.getSubscriberContext());
        KemAssert.notNull(model, "model must not be null");
        return this.endDefinition(definition, model);
    }

    <Def extends ProcessorDefinition<Def, Model>, Model> Def wrap(Supplier<Def> supplier, NodeType nodeType) {
        // Runs the supplier that builds and executes the next node, timing it for the failure log.
        Def result = null;
        Stopwatch stopwatch = Stopwatch.createStarted();

        try {
            result = supplier.get();
        } catch (Exception e) {
            LOG.error("KEM_LOG:" + "\uff1a" + nodeType, e);
            // 抛出运行异常，记录当前执行节点状态
            if (!(e instanceof KemException) || !KemCoreError.NOT_RECORD_LOG.getCode().equals(((KemException) e).getErrorCode().getCode())) {
                NodeLogModel nodeLogModel = new NodeLogModel(
                        this.getSubscribeInfo().getSubInstanceId(),
                        0,
                        nodeType,
                        NodeLogStatus.Fail,
                        null,
                        null,
                        e,
                        true,
                        0,
                        stopwatch.stop().elapsed(TimeUnit.MILLISECONDS)
                );
                LogHandler.recordNodeLog(nodeLogModel, false);
            }
            // Rethrown as a CoreError carrying the cause's message, which replaces the
            // NOT_RECORD_LOG code.
            throw new KemException(e, KemCoreError.CoreError, ExceptionUtil.getMessage(e));
        }
        return result;
    }

    public SubscriberContext getSubscriberContext() {
        return subscriberContext;
    }

    protected SubscribeInfo getSubscribeInfo() {
        return this.getSubscriberContext().getInfo();
    }

    private <Def extends ProcessorDefinition<Def, Model>, Model> Def endDefinition(Def definition, Model model) {
        SubscriberContext context = definition.getSubscriberContext();
        // When the previous node reported status false, such as a filter that did not match, a
        // non-log node is skipped: the instance log becomes Ignore and null is returned instead of
        // the definition. Log nodes are exempt, so a log after a non-matching filter still runs.
        if (context.getNodeType() != NodeType.LOG && context.getNodeIn() != null && !context.getNodeIn().isStatus()) {
            LogHandler.updateLog(context.getInfo().getSubInstanceId(), LogStatus.Ignore);
            return null;
        }
        JsonHashMap in = null;
        NodeOutput out = null;
        Stopwatch stopwatch = Stopwatch.createStarted();
        try {
            // execute has already run getInput and getOutput; their errors are captured in inOut
            // rather than thrown.
            NodeInOut<Model> inOut = definition.execute(model);
            in = inOut.getIn();
            // Input and output are stored before the success check, so the failure log still gets
            // whatever the node produced.
            context.setInput(in);
            out = inOut.getOut();
            context.setOutput(out);
            if (!inOut.isSuccess) {
                // Rethrows the captured error into the catch block below.
                throw inOut.error;
            }
            // Cost is set only on success; LogDefinition reads it from the parent context.
            context.setCost(stopwatch.stop().elapsed(TimeUnit.MILLISECONDS));
            return definition;
        } catch (Throwable e) {
            LOG.error("KEM_LOG:" + "\uff1a" + context.getNodeType(), e);
            // 抛出运行异常，记录当前执行节点状态
            NodeLogModel nodeLogModel = new NodeLogModel(
                    this.getSubscribeInfo().getSubInstanceId(),
                    definition.getNodeId(),
                    context.getNodeType(),
                    NodeLogStatus.Fail,
                    in,
                    out,
                    e,
                    true,
                    0,
                    stopwatch.stop().elapsed(TimeUnit.MILLISECONDS)
            );
            LogHandler.recordNodeLog(nodeLogModel, false);
            // The NOT_RECORD_LOG code makes wrap skip writing a second Fail log for the same
            // failure.
            throw new KemException(e, KemCoreError.NOT_RECORD_LOG, ExceptionUtil.getMessage(e));
        }
    }

    NodeType getNodeType() {
        return nodeType;
    }

    @Override
    long getNodeId() {
        return this.getSubscriberContext().getNodeId();
    }

    abstract JsonHashMap getInput(ModelType model);

    abstract NodeOutput getOutput(JsonHashMap input, ModelType model);

    /**
     * Runs the input step and then the output step inside its constructor, capturing an Exception
     * instead of throwing it. The output step is skipped when input failed, leaving the output
     * null. Throwables that are not Exceptions propagate to the caller.
     */
    private static class NodeInOut<Model> {
        private JsonHashMap input;
        private NodeOutput output;
        private boolean isSuccess = true;
        private Throwable error;

        NodeInOut(Supplier<JsonHashMap> in, Function<JsonHashMap, NodeOutput> out, Model model) {
            try {
                this.input = in.get();
            } catch (Exception e) {
                this.error = e;
                this.isSuccess = false;
            }
            try {
                if (this.isSuccess) {
                    this.output = out.apply(this.input);
                }
            } catch (Exception e) {
                this.error = e;
                this.isSuccess = false;
            }
        }

        JsonHashMap getIn() {
            return input;
        }

        NodeOutput getOut() {
            return output;
        }
    }

    /**
     * Builds a NodeInOut bound to this node's getInput and getOutput for the model, so the node
     * runs as soon as this method is called.
     */
    NodeInOut<ModelType> execute(ModelType model) {
        return new NodeInOut<>(
                () -> this.getInput(model),
                input -> this.getOutput(input, model),
                model
        );
    }
}
