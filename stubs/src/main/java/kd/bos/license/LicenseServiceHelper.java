package kd.bos.license;

import kd.bos.context.RequestContext;

/**
 * Stand-in for the platform's licence service. No licence is installed here, so every check is
 * refused, with a message naming the function, the subscription type and the account asked for.
 */
public class LicenseServiceHelper {

    private LicenseServiceHelper() {
    }

    /**
     * Checks the grey-release licence of a function; always refused.
     */
    public static LicenseCheckResult checkPerformGrayFunction(String function, String subType) {
        String account = RequestContext.get() == null ? null : RequestContext.get().getAccountId();
        String msg = String.format("function %s (subscription type %s) is not licensed for account %s",
                function, subType == null ? "-" : subType, account);
        return new LicenseCheckResult(false, msg);
    }
}
