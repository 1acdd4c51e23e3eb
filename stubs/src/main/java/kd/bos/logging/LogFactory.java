/*
 * Stand-in for the platform's kd.bos.logging.LogFactory: hands each call on to java.util.logging,
 * filling "{}" placeholders with the arguments in order.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> cls) {
        return new JulLog(Logger.getLogger(cls.getName()));
    }

    private static class JulLog implements Log {
        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        private void log(Level level, String format, Object... args) {
            if (!logger.isLoggable(level)) {
                return;
            }
            Throwable thrown = null;
            StringBuilder sb = new StringBuilder();
            int argIndex = 0;
            String text = String.valueOf(format);
            int from = 0;
            int at;
            while ((at = text.indexOf("{}", from)) >= 0 && argIndex < args.length) {
                sb.append(text, from, at).append(args[argIndex++]);
                from = at + 2;
            }
            sb.append(text.substring(from));
            for (; argIndex < args.length; argIndex++) {
                if (args[argIndex] instanceof Throwable) {
                    thrown = (Throwable) args[argIndex];
                } else {
                    sb.append(' ').append(args[argIndex]);
                }
            }
            logger.log(level, sb.toString(), thrown);
        }

        public void debug(String msg) {
            log(Level.FINE, msg);
        }

        public void debug(String format, Object... args) {
            log(Level.FINE, format, args);
        }

        public void info(String msg) {
            log(Level.INFO, msg);
        }

        public void info(String format, Object... args) {
            log(Level.INFO, format, args);
        }

        public void warn(String msg) {
            log(Level.WARNING, msg);
        }

        public void warn(String msg, Throwable t) {
            log(Level.WARNING, msg, t);
        }

        public void warn(String format, Object... args) {
            log(Level.WARNING, format, args);
        }

        public void error(String msg) {
            log(Level.SEVERE, msg);
        }

        public void error(Throwable t) {
            log(Level.SEVERE, String.valueOf(t), t);
        }

        public void error(String msg, Throwable t) {
            log(Level.SEVERE, msg, t);
        }

        public void error(String format, Object... args) {
            log(Level.SEVERE, format, args);
        }
    }
}
