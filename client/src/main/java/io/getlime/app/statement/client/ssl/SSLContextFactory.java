package io.getlime.app.statement.client.ssl;

import io.getlime.app.statement.model.base.ErrorRuntimeException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * A factory class method used to create custom SSL context objects. 
 *
 */
public final class SSLContextFactory {
    
    // Private constructor used to prevent instantiation of the class
    private SSLContextFactory(){
        
    }

    /**
     * Create an SSL context with custom trust-store file and trust store password. When no trust store password is
     * provided, no password is used. Trust store is based on JKS.
     *
     * @param trustStoreName Trust store file name.
     * @param trustStorePassword Trust store password.
     * @return Custom instance of SSL context.
     * @throws ErrorRuntimeException in case that something goes wrong with key store or SSL.
     */
    public static SSLContext createSslContext(String trustStoreName, String trustStorePassword) {
        try {
            KeyStore trustStore = getTrustStore(trustStoreName, trustStorePassword);
            TrustManagerFactory tmfactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmfactory.init(trustStore);

            TrustManager[] tms = tmfactory.getTrustManagers();

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // No key managers are passed, so no client certificate is offered; only certificates
            // in this trust store are accepted, not the JVM default trust.
            sslContext.init(null, tms, new SecureRandom());
            return sslContext;
        } catch (Exception e) {
            // Every failure, including a missing file or a wrong password, surfaces as this
            // unchecked exception, with the store name and cause.
            throw new ErrorRuntimeException("Problem while initializing SSLContext with trustStore " + trustStoreName + ": " + e.getMessage(), e);
        }

    }

    private static KeyStore getTrustStore(String trustStoreName, String trustStorePassword) throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException {
        KeyStore trustStore = KeyStore.getInstance("JKS");

        // The file is closed even when loading fails.
        try(InputStream in = new FileInputStream(trustStoreName)) {
            // With a null password the store is still loaded, but its integrity is not checked.
            trustStore.load(in, trustStorePassword != null ? trustStorePassword.toCharArray() : null);
        }

        return trustStore;
    }
    
}
