/*
 * Each getLog call makes a new StdErrLog named by the class's simple name; every method funnels
 * into print, which prefixes time, level, thread and name and prints any stack trace.
 */
package kd.bos.logging;

import java.time.LocalDateTime;

/**
 * Stand-in for the platform's log factory: writes to stderr, filling {} placeholders.
 */
public class LogFactory {

    public static Log getLog(Class<?> cls) {
        return new StdErrLog(cls.getSimpleName());
    }

    private static class StdErrLog implements Log {
        private final String name;

        StdErrLog(String name) {
            this.name = name;
        }

        private void print(String level, String message, Throwable t) {
            System.err.println(LocalDateTime.now() + " " + level + " [" + Thread.currentThread().getName() + "] " + name + " - " + message);
            if (t != null) {
                t.printStackTrace();
            }
        }

        @Override
        public void info(String message) {
            print("INFO", message, null);
        }

        @Override
        public void info(String pattern, Object... args) {
            StringBuilder sb = new StringBuilder();
            int from = 0;
            for (Object arg : args) {
                int at = pattern.indexOf("{}", from);
                if (at < 0) {
                    break;
                }
                sb.append(pattern, from, at).append(arg);
                from = at + 2;
            }
            print("INFO", sb.append(pattern.substring(from)).toString(), null);
        }

        @Override
        public void warn(String message) {
            print("WARN", message, null);
        }

        @Override
        public void warn(String message, Throwable t) {
            print("WARN", message, t);
        }

        @Override
        public void warn(Throwable t) {
            print("WARN", String.valueOf(t), t);
        }

        @Override
        public void error(String message) {
            print("ERROR", message, null);
        }

        @Override
        public void error(String message, Throwable t) {
            print("ERROR", message, t);
        }

        @Override
        public void error(Throwable t) {
            print("ERROR", String.valueOf(t), t);
        }
    }
}
