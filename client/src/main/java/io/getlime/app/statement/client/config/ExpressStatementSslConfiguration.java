package io.getlime.app.statement.client.config;

/**
 * Configuration for SSL for the Electronic Statement connection
 */
public interface ExpressStatementSslConfiguration {

    /**
     * @return SSL trustStore file
     */
    String getSslTrustStore();

    /**
     * @return SSL trustStore password
     */
    String getSslTrustStorePassword();

}
