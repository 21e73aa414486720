/*
 * Round-trips signatures through ExpressStatementSignature with fresh 256-bit EC key pairs, and
 * checks that Base64 text which is not a key is refused.
 */
package io.getlime.app.statement.security;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ExpressStatementSignatureTest {

    private final ExpressStatementSignature signature = new ExpressStatementSignature();

    private static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        return generator.generateKeyPair();
    }

    /**
     * getEncoded gives PKCS#8 bytes for a private key and X.509 bytes for a public key, the forms
     * the signer decodes.
     */
    private static String encode(java.security.Key key) {
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }

    @Test
    public void validatesOwnSignatureOnlyForSameDataAndKey() throws Exception {
        KeyPair keyPair = newKeyPair();
        String signed = signature.computeDataSignature("data", encode(keyPair.getPrivate()));
        assertTrue(signature.validateDataSignature("data", encode(keyPair.getPublic()), signed));
        // Changing either the data or the key must make validation return false rather than throw.
        assertFalse(signature.validateDataSignature("other", encode(keyPair.getPublic()), signed));
        assertFalse(signature.validateDataSignature("data", encode(newKeyPair().getPublic()), signed));
    }

    @Test(expected = InvalidKeySpecException.class)
    public void refusesKeyThatIsNotOne() throws Exception {
        // The text is valid Base64, so decoding succeeds and the failure comes from reading the
        // bytes as a PKCS#8 key.
        signature.computeDataSignature("data", Base64.getEncoder().encodeToString("no key".getBytes()));
    }

}
