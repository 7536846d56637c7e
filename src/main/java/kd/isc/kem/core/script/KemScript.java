/*
 * Compiles and runs scripts and builds the standard evaluation context of $data plus a cloned
 * $event map.
 */
package kd.isc.kem.core.script;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.fn.ext.Functions;
import kd.isc.iscb.util.script.Script;
import kd.isc.kem.common.util.SerializationUtils;
import kd.isc.kem.core.subscribe.model.SubscribeInfo;

public class KemScript {


    static {
        // Runs once when the class loads, so the script functions are registered before any
        // compile call.
        Functions.init();
    }

    private static Script compile(String script) {
        return Script.compile(script);
    }

    /**
     * The script is compiled again on every call; this method does no caching.
     */
    public static Object eval(String script, HashMap<String, Object> ctx) {
        return compile(script).eval(ctx);
    }

    public static HashMap<String, Object> getCtx(Map<String, Object> data, SubscribeInfo info) {
        // When data is null, the context is empty and carries no $event either.
        if (data == null) {
            return new HashMap<>(1);
        }
        HashMap<String, Object> ctx = new HashMap<>(2);
        ctx.put("$data", data);
        ctx.put("$event", info == null ? new HashMap<>(1) : SerializationUtils.clone(KemVarUtil.getEventVar(info)));
        return ctx;
    }



}
