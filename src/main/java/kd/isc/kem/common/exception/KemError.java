package kd.isc.kem.common.exception;

import kd.bos.exception.ErrorCode;

/**
 * An error of the event mesh: a code and a message pattern with {0}-style placeholders.
 */
public interface KemError {

    String getCode();

    String getMessage();

    default ErrorCode getErrorCode() {
        return new ErrorCode(getCode(), getMessage());
    }
}
