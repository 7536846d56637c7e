package kd.isc.iscb.platform.core.connector.self;

import java.util.Arrays;

import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.ScriptException;
import kd.isc.iscb.util.script.ScriptFunction;

/**
 * Stand-in for the integration platform's script function invokeMicroService(cloudId, appId,
 * serviceName, methodName, args...). Everything runs in one JVM, so the service is the class named
 * serviceName and the call is its public static method methodName with the remaining arguments.
 */
public class MicroServiceInvoker implements ScriptFunction {

    private static final long serialVersionUID = 1L;

    @Override
    public Object call(Object... args) {
        if (args.length < 4) {
            throw new ScriptException("invokeMicroService(cloudId, appId, serviceName, methodName, args...) needs at least 4 arguments");
        }
        return invokeService("invokeMicroService", args[2], args[3], Arrays.copyOfRange(args, 4, args.length));
    }

    static Object invokeService(String fn, Object serviceName, Object methodName, Object[] params) {
        Class<?> service;
        try {
            service = Class.forName(String.valueOf(serviceName));
        } catch (ClassNotFoundException e) {
            throw new ScriptException(fn + ": no service " + serviceName, e);
        }
        return Script.invoke(null, service, String.valueOf(methodName), params);
    }
}
