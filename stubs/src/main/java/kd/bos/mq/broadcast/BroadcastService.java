package kd.bos.mq.broadcast;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Stand-in for the platform's broadcast to every node of an application; there is one node, so the
 * named static method is called here, by reflection, with the given parameters.
 */
public class BroadcastService {

    private static final Log log = LogFactory.getLog(BroadcastService.class);

    private BroadcastService() {
    }

    /**
     * Calls the public static method of that name and parameter count. Failures are logged, not
     * thrown, as a broadcast does not answer its sender.
     */
    public static void broadcastMessageWithApp(String app, String className, String methodName, Object[] params) {
        int count = params == null ? 0 : params.length;
        try {
            Class<?> cls = Class.forName(className);
            for (Method method : cls.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == count
                        && Modifier.isStatic(method.getModifiers())) {
                    method.invoke(null, params);
                    return;
                }
            }
            log.warn("Broadcast[" + app + "]: no static method " + className + "." + methodName + " with " + count + " parameters");
        } catch (Exception e) {
            log.error("Broadcast[" + app + "] " + className + "." + methodName + " failed", e);
        }
    }
}
