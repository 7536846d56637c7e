package kd.isc.iscb.platform.core.connector.self;

import java.util.List;

import kd.isc.iscb.util.script.ScriptException;
import kd.isc.iscb.util.script.ScriptFunction;

/**
 * Stand-in for the integration platform's script function invokeMicroService2(cloudId, appId,
 * serviceName, methodName, [args]): as invokeMicroService, with the method's arguments given as one
 * list.
 */
public class MicroServiceInvoker2 implements ScriptFunction {

    private static final long serialVersionUID = 1L;

    @Override
    public Object call(Object... args) {
        if (args.length != 5 || !(args[4] == null || args[4] instanceof List)) {
            throw new ScriptException("invokeMicroService2(cloudId, appId, serviceName, methodName, [args]) needs 5 arguments, the last a list");
        }
        Object[] params = args[4] == null ? new Object[0] : ((List<?>) args[4]).toArray();
        return MicroServiceInvoker.invokeService("invokeMicroService2", args[2], args[3], params);
    }
}
