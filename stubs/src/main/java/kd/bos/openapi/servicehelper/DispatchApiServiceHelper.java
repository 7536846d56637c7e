package kd.bos.openapi.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.openapi.thirdapp.ThirdAppService;

/**
 * Stand-in for the platform's open API service dispatcher: calls the named method of the named
 * service (by simple class name) with the given arguments. The one service is ThirdAppService.
 */
public class DispatchApiServiceHelper {

    private static final Map<String, Object> SERVICES = Map.of(ThirdAppService.class.getSimpleName(), new ThirdAppService());

    public static Object invokeApiService(String serviceName, String methodName, Object... params) {
        Object service = SERVICES.get(serviceName);
        if (service == null) {
            throw new KDException(new ErrorCode("ServiceNotFound", "No such service: " + serviceName));
        }
        int count = params == null ? 0 : params.length;
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == count) {
                try {
                    return method.invoke(service, params);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    throw new KDException(cause, new ErrorCode("ServiceError", String.valueOf(cause)));
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    throw new KDException(e, new ErrorCode("ServiceError", String.valueOf(e)));
                }
            }
        }
        throw new KDException(new ErrorCode("ServiceNotFound", "No such method: " + serviceName + "." + methodName));
    }
}
