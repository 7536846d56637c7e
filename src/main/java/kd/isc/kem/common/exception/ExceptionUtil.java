package kd.isc.kem.common.exception;

/**
 * Exception helpers.
 */
public class ExceptionUtil {

    private ExceptionUtil() {
    }

    /**
     * The message of e, else of its first cause that has one, else e's class name; "" for null.
     */
    public static String getMessage(Throwable e) {
        if (e == null) {
            return "";
        }
        Throwable t = e;
        for (int depth = 0; t != null && depth < 20; depth++) {
            String msg = t.getMessage();
            if (msg != null && !msg.isEmpty()) {
                return msg;
            }
            t = t.getCause();
        }
        return e.getClass().getName();
    }
}
