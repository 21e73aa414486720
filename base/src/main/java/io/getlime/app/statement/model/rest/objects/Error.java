/*
 * Error entry for ErrorException's list. Its three values are set once in the constructor and only
 * read afterwards, as the class has no setters; callers usually match on the code.
 */
package io.getlime.app.statement.model.rest.objects;

/**
 * Error with its code, message and localized message.
 */
public class Error {

    private String code;
    private String message;
    private String localizedMessage;

    public Error(String code, String message, String localizedMessage) {
        this.code = code;
        this.message = message;
        this.localizedMessage = localizedMessage;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getLocalizedMessage() {
        return localizedMessage;
    }

}
