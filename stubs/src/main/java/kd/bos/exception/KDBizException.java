package kd.bos.exception;

/**
 * Stand-in for the platform's business exception: a plain message.
 */
public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(new ErrorCode("BizException", message));
    }
}
