/*
 * Error codes of the common module and the publish API, each with a message pattern. KemException
 * fills the pattern when built with args, and pairs the code with the given text otherwise.
 */
package kd.isc.kem.common.exception;

/**
 * Errors of the common module and of the publish API.
 */
public enum KemCommonError implements KemError {
    /**
     * With a "{0}" pattern the first argument becomes the whole message.
     */
    CommonError("kem.common.CommonError", "{0}"),
    TooLarge("kem.common.TooLarge", "{0}"),
    EventNotExists("kem.common.EventNotExists", "{0}"),
    NotSubscribed("kem.common.NotSubscribed", "{0}"),
    LicenseRefused("kem.common.LicenseRefused", "No valid licence for the event mesh: {0}");

    private final String code;
    private final String message;

    KemCommonError(String code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
