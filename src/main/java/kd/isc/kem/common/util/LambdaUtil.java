package kd.isc.kem.common.util;

import java.util.concurrent.Callable;

import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.kem.common.exception.ExceptionUtil;
import kd.isc.kem.common.exception.KemCommonError;
import kd.isc.kem.common.exception.KemException;

/**
 * Runs code inside platform scopes.
 */
public class LambdaUtil {

    private LambdaUtil() {
    }

    /**
     * Runs callable between ConnectionManager.pushResLicense(resLicense) and popResLicense().
     * Unchecked exceptions come out as they are, checked ones wrapped in KemException.
     */
    public static <T> T connectionManager(boolean resLicense, Callable<T> callable) {
        ConnectionManager.pushResLicense(resLicense);
        try {
            return callable.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KemException(e, KemCommonError.CommonError, ExceptionUtil.getMessage(e));
        } finally {
            ConnectionManager.popResLicense();
        }
    }
}
