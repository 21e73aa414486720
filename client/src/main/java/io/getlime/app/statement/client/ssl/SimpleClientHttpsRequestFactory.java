/*
 * Spring request factory that hands the given SSL context's socket factory to each HTTPS
 * connection before the usual connection set-up.
 */
package io.getlime.app.statement.client.ssl;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.springframework.http.client.SimpleClientHttpRequestFactory;

/**
 * Request factory whose HTTPS connections use the given SSL context.
 */
public class SimpleClientHttpsRequestFactory extends SimpleClientHttpRequestFactory {

    private final SSLContext sslContext;

    public SimpleClientHttpsRequestFactory(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    @Override
    protected void prepareConnection(HttpURLConnection connection, String httpMethod) throws IOException {
        // Plain HTTP connections skip this step unchanged, so one factory serves both schemes.
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
        }
        // The superclass still prepares the connection as usual, including its request method.
        super.prepareConnection(connection, httpMethod);
    }

}
