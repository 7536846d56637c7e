package kd.isc.iscb.util.misc;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stand-in for the integration platform's string helpers.
 */
public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * s cut to at most max characters; null stays null.
     */
    public static String trim(String s, int max) {
        if (s == null || s.length() <= max) {
            return s;
        }
        return s.substring(0, max);
    }

    /**
     * The messages of e and of its causes, joined by " <- " (a throwable without a message gives
     * its class name).
     */
    public static String getMessage(Throwable e) {
        StringBuilder sb = new StringBuilder();
        String prev = null;
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            String msg = t.getMessage() == null || t.getMessage().trim().isEmpty() ? t.getClass().getName() : t.getMessage();
            if (!msg.equals(prev)) {
                if (sb.length() > 0) {
                    sb.append(" <- ");
                }
                sb.append(msg);
            }
            prev = msg;
        }
        return sb.toString();
    }

    /**
     * e with its stack trace, as printStackTrace writes it.
     */
    public static String toString(Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
