/*
 * Runs the client that StatementExample.createClient builds from a properties file against
 * StatementServer, which is started once on a free port for the whole class. Tests cover listing,
 * unlinking, export, checks of response signatures, bad application keys, choice of base URL and
 * HTTPS trust. closeRecording and proxy wrap a client so that each response close is noted in a
 * list; this lets tests check that a failed call still closes its response exactly once. Each test
 * opens its own session.
 */
package io.getlime.app.statement.example;

import com.sun.net.httpserver.HttpServer;

import io.getlime.app.statement.client.ExpressStatementClient;
import io.getlime.app.statement.model.base.ErrorException;
import io.getlime.app.statement.model.base.ErrorRuntimeException;
import io.getlime.app.statement.model.base.SignatureFailedException;
import io.getlime.app.statement.model.rest.objects.BankAccount;
import io.getlime.app.statement.model.rest.objects.Transaction;
import io.getlime.app.statement.model.rest.response.CreateStatementAccountResponse;
import io.getlime.app.statement.stubs.StatementServer;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLHandshakeException;

import org.joda.time.DateTime;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The client created as the example creates it, against the stand-in server.
 */
public class StatementExampleTest {

    /**
     * Paths are relative to the test's working directory; tests read appPublicKey and
     * serverPrivateKey from the keys file to build wrong configurations.
     */
    private static final String KEYS = "../stubs/keys.properties";
    private static final String DATA = "../stubs/bank-data.json";

    private static HttpServer server;
    private static String address;

    /**
     * Port 0 lets the system pick a free port, which is read back into the address; the two nulls
     * mean no keystore, so the server speaks plain HTTP.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        server = StatementServer.start(0, KEYS, DATA, null, null);
        address = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /**
     * Each call builds a new Spring context and client, so a test can change properties between
     * clients.
     */
    private static ExpressStatementClient client(Properties properties, String baseUrl) {
        ExpressStatementClient client = StatementExample.createClient(properties);
        client.setCustomBaseUrl(baseUrl);
        return client;
    }

    private static ExpressStatementClient client() throws Exception {
        return client(StatementExample.readProperties("example.properties"), address);
    }

    /**
     * The same client, with responses that note in the list when they are closed
     */
    private static ExpressStatementClient closeRecording(ExpressStatementClient created, List<Boolean> closed) throws Exception {
        // This subclass is made with new, outside the Spring context, so the private configuration
        // field and the base URL are copied from the client the context built.
        ExpressStatementClient client = new ExpressStatementClient() {
            @Override
            protected ClientHttpRequestFactory getClientHttpRequestFactory() {
                ClientHttpRequestFactory factory = super.getClientHttpRequestFactory();
                return (uri, method) -> proxy(ClientHttpRequest.class, factory.createRequest(uri, method), closed);
            }
        };
        Field configuration = ExpressStatementClient.class.getDeclaredField("configuration");
        configuration.setAccessible(true);
        configuration.set(client, configuration.get(created));
        client.setCustomBaseUrl(created.getCustomBaseUrl());
        return client;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, T target, List<Boolean> closed) {
        // Proxies only the given interface. Any method named close adds one entry before it is
        // passed on, and a returned ClientHttpResponse is proxied in turn, so closing the response
        // from execute is recorded.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (instance, method, args) -> {
            if (method.getName().equals("close")) {
                closed.add(true);
            }
            Object result = method.invoke(target, args);
            return result instanceof ClientHttpResponse ? proxy(ClientHttpResponse.class, (ClientHttpResponse) result, closed) : result;
        });
    }

    /**
     * Lists accounts as bic/number in server order, so assertions check the order as well as the
     * content.
     */
    private static List<String> linkedAccounts(ExpressStatementClient client, CreateStatementAccountResponse session) {
        List<String> accounts = new ArrayList<>();
        for (BankAccount account : client.fetchConnectedBankList(session.getSessionId(), session.getSessionPublicKey()).getAccounts()) {
            accounts.add(account.getBic() + "/" + account.getNumber());
        }
        return accounts;
    }

    @Test
    public void newSessionListsAccountsOfDataFile() throws Exception {
        ExpressStatementClient client = client();
        // Three accounts across two banks, with two in the first bank.
        assertEquals(Arrays.asList("AAAACZPP/1234567890", "AAAACZPP/2234567891", "BBBBCZPP/9876543210"),
                linkedAccounts(client, client.initExpressStatement()));
    }

    @Test
    public void unlinkingOneBankKeepsTheOthers() throws Exception {
        ExpressStatementClient client = client();
        CreateStatementAccountResponse session = client.initExpressStatement();
        client.deleteAllConnectionsForBank(session.getSessionId(), "AAAACZPP", session.getSessionPublicKey());
        // Both AAAACZPP accounts go, leaving only the other bank's account.
        assertEquals(Collections.singletonList("BBBBCZPP/9876543210"), linkedAccounts(client, session));
    }

    @Test
    public void unlinkingAllEmptiesTheList() throws Exception {
        ExpressStatementClient client = client();
        CreateStatementAccountResponse session = client.initExpressStatement();
        client.deleteAllConnections(session.getSessionId(), session.getSessionPublicKey());
        // The list must be empty, not null, for this equality to hold.
        assertEquals(Collections.emptyList(), linkedAccounts(client, session));
    }

    @Test
    public void exportCarriesBalancesAndTransactions() throws Exception {
        ExpressStatementClient client = client();
        CreateStatementAccountResponse session = client.initExpressStatement();
        BankAccount account = client.getExpressStatement(session.getSessionId(), session.getSessionPublicKey()).getAccounts().get(0);
        // BigDecimal equals compares scale, so the balance must keep two decimals through the
        // JSON.
        assertEquals(new BigDecimal("15320.50"), account.getBalance());
        Transaction transaction = account.getTransactions().get(1);
        // Compared as milliseconds so only the instant is checked, not the zone the response was
        // parsed into.
        assertEquals(new DateTime("2026-12-05T12:00:00.000Z").getMillis(), transaction.getDate().getMillis());
        assertEquals(new BigDecimal("42000.00"), transaction.getAmount());
        assertEquals("Salary", transaction.getDescription());
    }

    @Test
    public void responsesSignedWithAnotherKeyFailUnlessIgnored() throws Exception {
        Properties properties = StatementExample.readProperties("example.properties");
        // The client now expects the app's public key on responses, so the server's own signatures
        // fail to validate.
        properties.setProperty("serverPublicKey", StatementExample.readProperties(KEYS).getProperty("appPublicKey"));
        List<Boolean> closed = new ArrayList<>();
        ExpressStatementClient client = closeRecording(client(properties, address), closed);
        assertThrows(SignatureFailedException.class, client::initExpressStatement);
        // One entry: the rejected response was closed once, neither left open nor closed twice.
        assertEquals(Collections.singletonList(true), closed);
        client.setIgnoreIncomingSignatures(true);
        assertNotNull(client.initExpressStatement().getSessionId());
    }

    @Test
    public void unsignedResponseFails() throws Exception {
        List<String> userAgents = new ArrayList<>();
        HttpServer unsigned = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Answers every path with 200 and a bare JSON body, adding no headers of its own, and
        // records each request's User-Agent.
        unsigned.createContext("/", exchange -> {
            userAgents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        unsigned.start();
        try {
            List<Boolean> closed = new ArrayList<>();
            ExpressStatementClient client = closeRecording(client(StatementExample.readProperties("example.properties"),
                    "http://localhost:" + unsigned.getAddress().getPort()), closed);
            assertThrows(SignatureFailedException.class, client::initExpressStatement);
            assertEquals(Collections.singletonList(true), closed);
        } finally {
            unsigned.stop(0);
        }
        // Checked after the server stops: exactly one request arrived, carrying the client's
        // version in its User-Agent.
        assertEquals(Collections.singletonList("ExpressStatement/" + ExpressStatementClient.CLIENT_VERSION), userAgents);
    }

    @Test
    public void badApplicationKeysAreRefused() throws Exception {
        Properties properties = StatementExample.readProperties("example.properties");
        // A value that cannot be read as a key comes back as an ErrorException whose first code is
        // ERROR_KEY_INVALID, not as an HTTP failure.
        properties.setProperty("applicationPrivateKey", "not a key");
        ErrorException error = assertThrows(ErrorException.class, client(properties, address)::initExpressStatement);
        assertEquals("ERROR_KEY_INVALID", error.getErrors().get(0).getCode());
        // A real key that is not the application's lets signing succeed, and the server answers
        // with 401.
        properties.setProperty("applicationPrivateKey", StatementExample.readProperties(KEYS).getProperty("serverPrivateKey"));
        HttpClientErrorException refused = assertThrows(HttpClientErrorException.class, client(properties, address)::initExpressStatement);
        assertEquals(401, refused.getRawStatusCode());
    }

    @Test
    public void customBaseUrlServesOneClientAndBaseUrlTheOthers() throws Exception {
        // BASE_URL is a static field shared by every client, so it is saved and restored in
        // finally; otherwise later tests would see this server's address.
        String baseUrl = ExpressStatementClient.BASE_URL;
        ExpressStatementClient.BASE_URL = address;
        try {
            Properties properties = StatementExample.readProperties("example.properties");
            // This client never gets a custom URL, so it reaches the server through BASE_URL.
            assertNotNull(StatementExample.createClient(properties).initExpressStatement().getSessionId());
            // A custom URL takes precedence over BASE_URL: aimed at port 1, the call fails to
            // connect although BASE_URL works.
            assertThrows(ResourceAccessException.class, client(properties, "http://localhost:1")::initExpressStatement);
        } finally {
            ExpressStatementClient.BASE_URL = baseUrl;
        }
    }

    @Test
    public void httpsTrustsTheCallersTrustStore() throws Exception {
        // Same keys and data, but with a keystore, so this server speaks HTTPS.
        HttpServer httpsServer = StatementServer.start(0, KEYS, DATA, "../stubs/keystore.jks", "changeit");
        String httpsAddress = "https://localhost:" + httpsServer.getAddress().getPort();
        try {
            Properties properties = StatementExample.readProperties("example.properties");
            // Without a trust store the server's certificate is not trusted and the handshake
            // fails.
            ResourceAccessException untrusted = assertThrows(ResourceAccessException.class, client(properties, httpsAddress)::initExpressStatement);
            assertTrue(untrusted.getCause() instanceof SSLHandshakeException);
            // An empty path is not null, so createClient still registers the SSL configuration;
            // the test expects a connection failure, not a set-up error.
            properties.setProperty("sslTrustStore", "");
            assertThrows(ResourceAccessException.class, client(properties, httpsAddress)::initExpressStatement);
            properties.setProperty("sslTrustStore", "../stubs/truststore.jks");
            properties.setProperty("sslTrustStorePassword", "changeit");
            assertNotNull(client(properties, httpsAddress).initExpressStatement().getSessionId());
            properties.setProperty("sslTrustStore", "missing.jks");
            // A trust store file that is not there fails with ErrorRuntimeException, whose message
            // names the path.
            ErrorRuntimeException missing = assertThrows(ErrorRuntimeException.class, client(properties, httpsAddress)::initExpressStatement);
            assertTrue(missing.getMessage().contains("missing.jks"));
        } finally {
            httpsServer.stop(0);
        }
    }

}
