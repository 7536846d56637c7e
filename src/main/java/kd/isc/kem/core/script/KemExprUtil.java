/*
 * Resolves a configured value expression against an incoming JSON node. "<%...%>" scripts run with
 * $data, $event and a $index map built from the loop positions. "#{...}" paths get the loop
 * indices inlined and every dot rewritten to "?." before evaluation. Any other text is returned as
 * a literal, or parsed as a JSON value when it is valid JSON.
 */
package kd.isc.kem.core.script;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.util.Pair;
import kd.isc.kem.common.util.CollectionUtil;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.common.util.KemJsonNodeType;
import kd.isc.kem.common.util.SerializationUtils;
import kd.isc.kem.common.util.StringUtil;
import kd.isc.kem.core.subscribe.model.JsonNodeExt;
import kd.isc.kem.core.subscribe.model.SubscribeInfo;

/**
 * 表达式处理工具类
 */
public class KemExprUtil {

    private KemExprUtil() {
    }

    public static Object eval(String valueExpr, JsonNodeExt nodeIn, SubscribeInfo info, LinkedList<Pair<String, Integer>> loopList) {

        if (valueExpr.startsWith("<%") && valueExpr.endsWith("%>")) {
            int start = valueExpr.indexOf("<%");
            int end = valueExpr.lastIndexOf("%>");
            String script = valueExpr.substring(start + 2, end);

            // A blank script inside either delimiter gives null rather than evaluating an empty
            // script.
            if (StringUtil.isBlank(script)) {
                return null;
            }

            HashMap<String, Object> data = JacksonUtil.convertValue(nodeIn.getJsonNode(), new TypeReference<HashMap<String, Object>>() {
            });
            HashMap<String, Object> ctx = KemScript.getCtx(data, info);
            Map<String, Integer> indexMap = null;
            if (loopList != null && !loopList.isEmpty()) {
                // Loop keys have dots replaced by underscores, so ("items.lines", 2) becomes
                // $index.items_lines = 2; duplicate keys make toMap throw IllegalStateException.
                indexMap = loopList.stream().collect(Collectors.toMap(it -> it.getKey().replace('.', '_'), Pair::getValue));
            }
            ctx.put("$index", CollectionUtil.isEmpty(loopList) ? new HashMap<>(1) : SerializationUtils.clone((HashMap<String, Integer>) indexMap));
            return KemScript.eval(script, ctx);
        } else if (valueExpr.startsWith("#{") && valueExpr.endsWith("}")) {
            int start = valueExpr.indexOf("#{");
            int end = valueExpr.lastIndexOf('}');
            String script = valueExpr.substring(start + 2, end);

            if (StringUtil.isBlank(script)) {
                return null;
            }

            StringBuilder sb = new StringBuilder(script);
            if (loopList != null && !loopList.isEmpty()) {
                for (Pair<String, Integer> pair : loopList) {
                    if (sb.indexOf(pair.getKey() + '.') == 0 || script.equals(pair.getKey())) {
                        sb.insert(pair.getKey().length(), "[" + pair.getValue() + "]");
                    }
                }
            }
            script = sb.toString().replace(".", "?.");
            HashMap<String, Object> data = JacksonUtil.convertValue(nodeIn.getJsonNode(), new TypeReference<HashMap<String, Object>>() {
            });
            HashMap<String, Object> ctx = KemScript.getCtx(data, info);
            return KemScript.eval(script.trim(), ctx);
        }

        // Non-JSON text such as abc is returned as the same string.
        if (!JacksonUtil.isJson(valueExpr)) {
            return valueExpr;
        } else {
            return KemJsonNodeType.getValue(JacksonUtil.readTree(valueExpr));
        }
    }

}
