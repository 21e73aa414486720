package io.getlime.app.statement.model.base;

/**
 * Unchecked exception for failures of the library's set-up, such as the SSL context.
 */
public class ErrorRuntimeException extends RuntimeException {

    public ErrorRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

}
