package io.getlime.app.statement.model.base;

import io.getlime.app.statement.model.rest.objects.Error;

import java.util.ArrayList;
import java.util.List;

/**
 * Exception with the errors of a failed call. It is unchecked, so that RestTemplate lets it reach
 * the caller as itself when an interceptor throws it.
 */
public class ErrorException extends RuntimeException {

    private final List<Error> errors = new ArrayList<>();

    public ErrorException(String message) {
        super(message);
    }

    public List<Error> getErrors() {
        return errors;
    }

}
