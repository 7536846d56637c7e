/*
 * Names the situations in which a script runs and gives each one the extra functions to add to the
 * script runtime. Script and Script_Service add both microservice invokers and the SQL helper set.
 * The other three constants add nothing beyond the empty base map. Each extFunctions call builds
 * new instances, and for the two richer scenes it also binds a new SQL connection as the current
 * runtime.
 */
package kd.isc.kem.core.script;

import java.util.function.Supplier;

import kd.bos.dataentity.TypesContainer;
import kd.bos.openapi.common.util.Pair;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker2;
import kd.isc.iscb.platform.core.connector.self.SelfConnection;
import kd.isc.iscb.platform.core.dc.e.v.a.BizQueryFunction;
import kd.isc.iscb.platform.core.fn.openapi.OpenAPIToolKit;
import kd.isc.iscb.util.connector.s.ExecuteBatch;
import kd.isc.iscb.util.connector.s.ExecuteCall;
import kd.isc.iscb.util.connector.s.ExecuteUpdate;
import kd.isc.iscb.util.script.feature.sql.SqlRuntime;
import kd.isc.kem.common.util.KHashMap;

/**
 * 脚本运行时参数使用场景
 */
public enum ScriptUsageScene {

    /**
     * No, Param_Value_Script and Assert_Script only delegate to the base method, so their scripts
     * get an empty extension map.
     */
    No {
        @Override
        public KHashMap<String, Object> extFunctions() {
            return super.extFunctions();
        }
    },
    Param_Value_Script {
        @Override
        public KHashMap<String, Object> extFunctions() {
            return super.extFunctions();
        }
    },
    Script {
        @Override
        public KHashMap<String, Object> extFunctions() {
            // Updates stay enabled here, because false is passed as disabledUpdate. The invoker
            // suppliers run on every call, so each script gets its own invoker instances.
            return super.extFunctions()
                    .set(INVOKE_MICRO_SERVICE_2.getKey(), INVOKE_MICRO_SERVICE_2.getValue().get())
                    .set(INVOKE_MICRO_SERVICE.getKey(), INVOKE_MICRO_SERVICE.getValue().get())
                    .setAll(getSqlFun(false));
        }
    },
    Script_Service {
        @Override
        public KHashMap<String, Object> extFunctions() {
            return super.extFunctions()
                    .set(INVOKE_MICRO_SERVICE_2.getKey(), INVOKE_MICRO_SERVICE_2.getValue().get())
                    .set(INVOKE_MICRO_SERVICE.getKey(), INVOKE_MICRO_SERVICE.getValue().get())
                    .setAll(getSqlFun(false));
        }
    },

    Assert_Script {
        @Override
        public KHashMap<String, Object> extFunctions() {
            return super.extFunctions();
        }
    };

    //*=================================================== 变量声明 ====================================================*

    private static final Pair<String, Supplier<Object>> INVOKE_MICRO_SERVICE_2 =
            new Pair<>("invokeMicroService2", () -> getInstance(MicroServiceInvoker2.class));
    private static final Pair<String, Supplier<Object>> INVOKE_MICRO_SERVICE =
            new Pair<>("invokeMicroService", () -> getInstance(MicroServiceInvoker.class));

    /**
     * Base behaviour returns a new empty map, which the overriding constants extend through
     * chained set calls.
     */
    public KHashMap<String, Object> extFunctions() {
        return KHashMap.create();
    }

    //*==================================================== 内部方法 ====================================================*

    private static <T> T getInstance(Class<T> cls) {
        return TypesContainer.createInstance(cls);
    }

    // Binds a new self connection as the current SQL runtime and exposes the SQL helper functions.
    private static KHashMap<String, Object> getSqlFun(boolean disabledUpdate) {
        // Each call replaces the current SQL runtime, so the most recent extFunctions call on
        // Script or Script_Service decides which connection SQL functions use. The same connection
        // is also exposed to the script as "$this".
        SelfConnection cn = new SelfConnection();
        SqlRuntime.setCurrent(cn);
        return KHashMap.create().set("$this", cn).set("execute_update", new ExecuteUpdate(disabledUpdate))
                .set("execute_call", new ExecuteCall()).set("execute_batch", new ExecuteBatch())
                .set("bizQuery", new BizQueryFunction()).set("OpenAPI", new OpenAPIToolKit());
    }

}
