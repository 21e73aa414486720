package io.getlime.app.statement.client.config;

/**
 * Interface with client configuration.
 */
public interface ExpressStatementClientConfiguration {

    /**
     * Server public key
     *
     * @return Server public key
     */
    String getServerPublicKey();

    /**
     * App key for HTTP header
     *
     * @return App key for HTTP header
     */
    String getApplicationAppKey();

    /**
     * Application secret key
     *
     * @return Application secret key
     */
    String getApplicationPrivateKey();

}
