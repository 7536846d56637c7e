package kd.isc.kem.common.util;

import kd.bos.license.LicenseCheckResult;
import kd.bos.license.LicenseServiceHelper;
import kd.isc.kem.common.exception.KemCommonError;
import kd.isc.kem.common.exception.KemException;

/**
 * Licence checks of the event mesh, answered by the platform's licence service.
 */
public class KemLicenseUtil {

    /**
     * The licensed function that publishing to a subscription needs.
     */
    private static final String KEM_FUNCTION = "kem_event_mesh";

    private KemLicenseUtil() {
    }

    /**
     * Asks the licence service whether a subscription of srcSubType may run; throws KemException
     * with the licence error when it may not.
     */
    public static void checkGrayLicense(String srcSubType) {
        LicenseCheckResult result = LicenseServiceHelper.checkPerformGrayFunction(KEM_FUNCTION, srcSubType);
        if (result == null || !result.getHasLicense()) {
            String msg = result == null ? KEM_FUNCTION : result.getMsg();
            throw new KemException(KemCommonError.LicenseRefused, new Object[]{msg});
        }
    }
}
