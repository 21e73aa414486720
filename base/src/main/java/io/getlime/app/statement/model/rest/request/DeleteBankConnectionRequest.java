/*
 * Request body for unlinking the accounts of one bank, chosen by its bic, from a session. Every
 * field carries ESSignable, so each enters the signature base that SignableObject builds.
 * SignableObjectTest shows that annotated fields are listed by name in alphabetical order, so
 * reordering these declarations does not change the signed string.
 */
package io.getlime.app.statement.model.rest.request;

import io.getlime.app.statement.model.base.ESSignable;
import io.getlime.app.statement.model.base.SignableObject;

/**
 * Request to unlink all accounts of one bank from a session.
 */
public class DeleteBankConnectionRequest extends SignableObject {

    @ESSignable
    private String sessionId;

    @ESSignable
    private String bic;

    @ESSignable
    private String appKey;

    /**
     * Timestamp and nonce are plain strings, with no format checked here, and both are signed with
     * the rest.
     */
    @ESSignable
    private String timestamp;

    @ESSignable
    private String nonce;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getBic() {
        return bic;
    }

    public void setBic(String bic) {
        this.bic = bic;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

}
