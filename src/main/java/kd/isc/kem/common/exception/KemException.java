package kd.isc.kem.common.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Exception of the event mesh: an error code with its message.
 */
public class KemException extends KDException {

    private static final long serialVersionUID = 1L;

    /**
     * The message is msg as it is.
     */
    public KemException(KemError error, String msg) {
        super(new ErrorCode(error.getCode(), msg));
    }

    /**
     * The message is the error's pattern filled with args.
     */
    public KemException(KemError error, Object[] args) {
        super(error.getErrorCode(), args);
    }

    /**
     * The message is the error's pattern filled with args.
     */
    public KemException(Throwable cause, KemError error, Object[] args) {
        super(cause, error.getErrorCode(), args);
    }

    /**
     * The message is msg, filled with args when there are any.
     */
    public KemException(Throwable cause, KemError error, String msg, Object... args) {
        super(cause, new ErrorCode(error.getCode(), msg), args);
    }

    public KemException(String code, String msg) {
        super(new ErrorCode(code, msg));
    }

    /**
     * Wraps ex with msg and its own message, and throws it.
     */
    public static void throwEx(Throwable ex, KemError error, String msg) {
        throw new KemException(ex, error, msg + ": " + ExceptionUtil.getMessage(ex));
    }
}
