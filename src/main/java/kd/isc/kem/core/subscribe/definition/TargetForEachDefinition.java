/*
 * Holds the executor used for each target entry and hands it on to a TargetExecuteDefinition.
 * execute() with no argument runs the entry's own JSON action config through TargetHandle, while
 * execute(function) runs the given function instead, and both pass the parent node's output as
 * input. Until execute is called, doExecute returns null, and the caller skips that entry.
 */
package kd.isc.kem.core.subscribe.definition;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.kem.common.function.Function3;
import kd.isc.kem.common.model.JsonHashMap;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.core.subscribe.handler.TargetHandle;
import kd.isc.kem.core.subscribe.model.JsonNodeExt;
import kd.isc.kem.core.subscribe.model.SubscriberContext;
import kd.isc.kem.core.subscribe.model.TargetResult;
import kd.isc.kem.core.subscribe.model.TargetRetryModel;

public class TargetForEachDefinition {

    private static final Log LOG = LogFactory.getLog(TargetForEachDefinition.class);

    private final TargetDefinition targetDefinition;
    /**
     * Set by either execute method; while it is still null, doExecute returns null.
     */
    private TargetExecute targetExecute;

    public TargetForEachDefinition(TargetDefinition targetDefinition) {
        this.targetDefinition = targetDefinition;
    }

    public TargetExecuteDefinition execute() {
        this.targetExecute = new TargetExecute();
        return new TargetExecuteDefinition(targetDefinition, this);
    }

    /** 自定义执行逻辑 */
    public TargetExecuteDefinition execute(Function3<DynamicObject, JsonHashMap, TargetRetryModel, TargetResult> function) {
        this.targetExecute = new TargetExecute(function);
        return new TargetExecuteDefinition(targetDefinition, this);
    }

    protected TargetResult doExecute(DynamicObject target, SubscriberContext context, TargetRetryModel targetRetryModel) {
        return this.targetExecute == null 
        		? null : this.targetExecute.doAction(target, context, targetRetryModel);
    }

    static class TargetExecute {

        private Function3<DynamicObject, JsonHashMap, TargetRetryModel, TargetResult> function = null;

        public TargetExecute() {

        }

        public TargetExecute(Function3<DynamicObject, JsonHashMap, TargetRetryModel, TargetResult> function) {
            this.function = function;
        }

        public TargetResult doAction(DynamicObject target, SubscriberContext context, TargetRetryModel targetRetryModel) {
            if (function != null) {
                // The custom function gets the raw entry, the parent node's output map and the
                // retry model, which is null on a first run.
                return function.apply(target, context.getNodeIn().getOutput(), targetRetryModel);
            }
            // The default path parses the entry's actionconfig_tag string as JSON and turns the
            // parent output into a JSON tree. Both reach TargetHandle in the same JsonNodeExt
            // form, along with the subscription info.
            String actionConfig = target.getString("actionconfig_tag");
            JsonNode targetConfig = JacksonUtil.readTree(actionConfig);
            return TargetHandle.handle(JsonNodeExt.of(targetConfig),
                JsonNodeExt.of(JacksonUtil.valueToTree(context.getNodeIn().getOutput())), targetRetryModel, context.getInfo());
        }
    }
}
