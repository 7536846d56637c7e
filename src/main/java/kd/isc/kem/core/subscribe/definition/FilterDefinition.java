/*
 * Filter node of a subscription chain: it takes the previous node's output as its input and
 * decides whether processing continues. It loads the subscription's condition rows and its
 * matchscript_tag script, turns the rows into a boolean expression with buildRuleScript, and
 * evaluates both through KemScript. The result status is the AND of the two outcomes, and a part
 * that is empty counts as true. ProcessorDefinition.endDefinition then skips any later non-log
 * node whose input status is false and marks the instance log Ignore.
 */
package kd.isc.kem.core.subscribe.definition;

import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.isc.iscb.util.script.feature.sql.SqlRuntime;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.common.model.JsonHashMap;
import kd.isc.kem.common.util.DataUtil;
import kd.isc.kem.common.util.SerializationUtils;
import kd.isc.kem.core.exception.KemCoreError;
import kd.isc.kem.core.script.KemConditionUtil;
import kd.isc.kem.core.script.KemScript;
import kd.isc.kem.core.script.ScriptUsageScene;
import kd.isc.kem.core.subscribe.model.FilterModel;
import kd.isc.kem.core.subscribe.model.NodeOutput;
import kd.isc.kem.core.subscribe.model.SubscriberContext;

/**
 * 规则 过滤
 */
public class FilterDefinition extends LogProcessorDefinition<FilterDefinition, FilterModel> {

    private static final Log LOG = LogFactory.getLog(FilterDefinition.class);

    public FilterDefinition(SubscriberContext parentContext) {
        super(parentContext, NodeType.FILTER);
    }

    @Override
    JsonHashMap getInput(FilterModel model) {
        return getSubscriberContext().getNodeIn().getOutput();
    }

    @Override
    protected NodeOutput getOutput(JsonHashMap input, FilterModel model) {
        String select = "matchscript,matchscript_tag,subcond_entry.leftbracket,subcond_entry.paraname,subcond_entry.condtype,subcond_entry.paravalue,subcond_entry.rightbracket,subcond_entry.andor";
        // Loads the config from cache by subscription id, selecting only the match script fields
        // and the condition entry fields.
        DynamicObject filterConfig = BusinessDataServiceHelper.loadSingleFromCache(getSubscribeInfo().getSubId(), "kem_subscribe", select);
        DynamicObjectCollection condEntry = filterConfig.getDynamicObjectCollection("subcond_entry");
        String script = filterConfig.getString("matchscript_tag");
        HashMap<String, Object> ctx = KemScript.getCtx(input, getSubscribeInfo());
        // Each consumer, here and in both evaluations below, gets its own SerializationUtils.clone
        // of ctx rather than the shared map.
        String ruleScript = buildRuleScript(condEntry, false, SerializationUtils.clone(ctx));
        // Both results start as true, so a missing rule or a missing script does not by itself set
        // the status to false.
        Boolean ruleResult = Boolean.TRUE, scriptResult = Boolean.TRUE;
        if (!StringUtils.isEmpty(ruleScript)) {
            LOG.info("---filter-getOutput-ruleScript--{}", ruleScript);
            try {
                ruleResult = (Boolean) ObjectConverter.convert(KemScript.eval(ruleScript, SerializationUtils.clone(ctx)), Boolean.class, false);
            } catch (Exception ex) {
                // An evaluation error is passed to KemException.throwEx with the rule text added
                // to the message.
                KemException.throwEx(ex, KemCoreError.CoreError, "ruleScript: " + ruleScript);
            }
        }
        if (!StringUtils.isEmpty(script)) {
            LOG.info("---filter-getOutput-script--{}", script);
            try {
                HashMap<String, Object> map = SerializationUtils.clone(ctx);
                // 增加sql拓展函数
                map.putAll(ScriptUsageScene.Script.extFunctions());
                scriptResult = (Boolean) ObjectConverter.convert(KemScript.eval(script, map), Boolean.class, false);
            } catch (Exception ex) {
                KemException.throwEx(ex, KemCoreError.CoreError, "script: " + script);
            } finally {
                // 关闭sql Runtime
                SqlRuntime.setCurrent(null);
            }
        }
        // Example: a true rule and a false script give status false; the input map is handed to
        // NodeOutput.of in every case.
        NodeOutput nodeOutput = NodeOutput.of(ruleResult && scriptResult, input);
        nodeOutput.putExt("filter", ruleScript);
        nodeOutput.putExt("filterScript", script);
        return nodeOutput;
    }

    /**
     * Joins the rows in order as leftbracket, the condition from KemConditionUtil.genScript, then
     * rightbracket, and puts an operator between rows: andor "1" gives ||, anything else gives &&.
     * Example: a row "(" a with andor 1, followed by a row b ")", gives "( a || b )". Row one
     * appends "(", " a " and "||"; row two appends " b " and ")" with no operator because it is
     * last. An empty collection yields "", which getOutput treats as having no rule.
     */
    public static String buildRuleScript(DynamicObjectCollection condEntry, boolean isPreview, HashMap<String, Object> ctx) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0, len = condEntry.size(); i < len; i++) {
            DynamicObject filterEntry = condEntry.get(i);
            if (filterEntry != null) {
                sb.append(trim(filterEntry.get("leftbracket")));
                String name = trim(filterEntry.get("paraname"));
                String type = trim(filterEntry.get("condtype"));
                String value = trim(filterEntry.get("paravalue"));
                String condScript = KemConditionUtil.genScript(name, type, value, isPreview, SerializationUtils.clone(ctx));
                sb.append(' ').append(condScript).append(' ');
                sb.append(trim(filterEntry.get("rightbracket")));
                // 逻辑运算符
                if (i < len - 1) {
                    if ("1".equals(DataUtil.s(filterEntry.get("andor")))) {
                        sb.append("||");
                    } else {
                        sb.append("&&");
                    }
                }
            }
        }
        return sb.toString().trim();
    }

    /**
     * Turns a value into its DataUtil.s string, or "" when that is null, so absent brackets or
     * fields add nothing.
     */
    private static String trim(Object o) {
        String s = DataUtil.s(o);
        if (s == null) {
            return "";
        }
        return s;
    }
}
