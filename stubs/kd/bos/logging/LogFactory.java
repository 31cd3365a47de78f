/*
 * Stand-in for the platform's log factory: logs through java.util.logging, info at FINE so that
 * tests and the example stay quiet, warnings and errors as such.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> owner) {
        Logger logger = Logger.getLogger(owner.getName());
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                log(Level.FINE, message, args);
            }

            @Override
            public void warn(String message, Object... args) {
                log(Level.WARNING, message, args);
            }

            @Override
            public void error(String message, Object... args) {
                log(Level.SEVERE, message, args);
            }

            private void log(Level level, String message, Object... args) {
                if (logger.isLoggable(level)) {
                    String text = message;
                    for (Object arg : args) {
                        text = arg instanceof Throwable ? text : text.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                    }
                    Throwable thrown = args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
                    logger.log(level, text, thrown);
                }
            }
        };
    }
}
