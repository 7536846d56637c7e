/*
 * Only warn and error accept a Throwable.
 */
package kd.bos.logging;

/**
 * Stand-in for the platform's logger.
 */
public interface Log {

    void info(String message);

    void info(String pattern, Object... args);

    void warn(String message);

    void warn(String message, Throwable t);

    void warn(Throwable t);

    void error(String message);

    void error(String message, Throwable t);

    void error(Throwable t);
}
