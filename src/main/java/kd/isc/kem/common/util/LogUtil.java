package kd.isc.kem.common.util;

import kd.bos.logging.Log;

/**
 * Logging helpers.
 */
public class LogUtil {

    private LogUtil() {
    }

    /**
     * Logs the pattern with its {} placeholders filled by args.
     */
    public static void info(Log log, String pattern, Object... args) {
        log.info(pattern, args);
    }
}
