/*
 * Plain bean returned when a session starts. The example and the tests pass its session id and
 * session public key, as a pair, to every later call for that session.
 */
package io.getlime.app.statement.model.rest.response;

/**
 * Response with a new session and its public key.
 */
public class CreateStatementAccountResponse {

    private String sessionId;
    private String sessionPublicKey;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionPublicKey() {
        return sessionPublicKey;
    }

    public void setSessionPublicKey(String sessionPublicKey) {
        this.sessionPublicKey = sessionPublicKey;
    }

}
