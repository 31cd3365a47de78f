/*
 * Stand-in for the platform's error code: a code and its message (only the message is kept here).
 */
package kd.bos.exception;

public class ErrorCode {
    private final String message;

    public ErrorCode(String code, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
