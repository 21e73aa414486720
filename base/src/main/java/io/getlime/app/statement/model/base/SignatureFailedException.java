package io.getlime.app.statement.model.base;

/**
 * Exception thrown when the signature of the data does not match the public key.
 */
public class SignatureFailedException extends ErrorException {

    public SignatureFailedException(String data, String publicKey, String signature) {
        super("Signature " + signature + " does not match public key " + publicKey + " for data: " + data);
    }

}
