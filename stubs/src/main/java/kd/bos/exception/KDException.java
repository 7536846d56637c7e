package kd.bos.exception;

import java.text.MessageFormat;

/**
 * Stand-in for the platform's base exception: an error code whose message pattern is filled with
 * the arguments ({0} or %s placeholders).
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;
    private final Object[] args;

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
        this.args = args;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Object[] getArgs() {
        return args;
    }

    private static String format(ErrorCode errorCode, Object[] args) {
        String pattern = errorCode == null ? null : errorCode.getMessage();
        if (pattern == null || args == null || args.length == 0) {
            return pattern;
        }
        if (pattern.contains("%s")) {
            return String.format(pattern, args);
        }
        if (pattern.contains("{0")) {
            return MessageFormat.format(pattern.replace("'", "''"), args);
        }
        return pattern;
    }
}
