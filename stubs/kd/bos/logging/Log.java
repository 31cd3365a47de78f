/*
 * Stand-in for the platform's log: messages with {}-style placeholders.
 */
package kd.bos.logging;

public interface Log {

    void info(String message, Object... args);

    void warn(String message, Object... args);

    void error(String message, Object... args);

    default void error(Throwable thrown) {
        error(String.valueOf(thrown.getMessage()), thrown);
    }
}
