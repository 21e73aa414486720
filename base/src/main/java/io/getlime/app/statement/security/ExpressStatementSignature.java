package io.getlime.app.statement.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * ECDSA signatures (SHA-256, P-256) of request and response data. Keys are Base64 of their standard
 * encodings: PKCS#8 for the private key, X.509 for the public key.
 */
public class ExpressStatementSignature {

    /**
     * Sign the data with the private key
     * @param data Data to be signed
     * @param privateKeyBase64 Private key in Base64
     * @return Signature in Base64
     */
    public String computeDataSignature(String data, String privateKeyBase64) throws InvalidKeySpecException, InvalidKeyException, SignatureException {
        Signature signature = getSignature();
        signature.initSign(getKeyFactory().generatePrivate(new PKCS8EncodedKeySpec(decodeKey(privateKeyBase64))));
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    /**
     * Validate the signature of the data with the public key
     * @param data Signed data
     * @param publicKeyBase64 Public key in Base64
     * @param signatureBase64 Signature in Base64
     * @return True when the signature matches the data and the key
     */
    public boolean validateDataSignature(String data, String publicKeyBase64, String signatureBase64) throws InvalidKeySpecException, InvalidKeyException, SignatureException {
        Signature signature = getSignature();
        signature.initVerify(getKeyFactory().generatePublic(new X509EncodedKeySpec(decodeKey(publicKeyBase64))));
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        try {
            return signature.verify(Base64.getDecoder().decode(signatureBase64));
        } catch (IllegalArgumentException e) {
            throw new SignatureException(e);
        }
    }

    /**
     * Generate a random nonce
     * @return Nonce in Base64
     */
    public static String generateNonce() {
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        return Base64.getEncoder().encodeToString(nonce);
    }

    private byte[] decodeKey(String keyBase64) throws InvalidKeySpecException {
        try {
            return Base64.getDecoder().decode(keyBase64);
        } catch (IllegalArgumentException e) {
            throw new InvalidKeySpecException(e);
        }
    }

    private Signature getSignature() throws SignatureException {
        try {
            return Signature.getInstance("SHA256withECDSA");
        } catch (GeneralSecurityException e) {
            throw new SignatureException(e);
        }
    }

    private KeyFactory getKeyFactory() throws InvalidKeySpecException {
        try {
            return KeyFactory.getInstance("EC");
        } catch (GeneralSecurityException e) {
            throw new InvalidKeySpecException(e);
        }
    }

}
