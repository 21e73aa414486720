/*
 * Calls a remote statement REST API over HTTP or HTTPS, signing each request and checking the
 * signature on each response. Each public API method gathers the app key, a fresh timestamp and a
 * nonce, either as query parameters or in a request object, and passes them to httpGet or
 * httpPost. Those methods build the URI from BASE_URL or customBaseUrl and create a new
 * RestTemplate for every call. That template's interceptor signs the outgoing data with the
 * application private key and checks the response against the public key passed in. The SSL
 * context is built lazily on first use and cached in sslContext, while ignoreIncomingSignatures
 * and customBaseUrl are read at request time, so setter changes apply to later calls.
 */
package io.getlime.app.statement.client;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.util.ISO8601Utils;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import io.getlime.app.statement.client.config.ExpressStatementClientConfiguration;
import io.getlime.app.statement.client.config.ExpressStatementSslConfiguration;
import io.getlime.app.statement.client.ssl.SSLContextFactory;
import io.getlime.app.statement.client.ssl.SimpleClientHttpsRequestFactory;
import io.getlime.app.statement.model.base.ErrorException;
import io.getlime.app.statement.model.base.SignatureFailedException;
import io.getlime.app.statement.model.rest.request.DeleteBankConnectionRequest;
import io.getlime.app.statement.model.rest.request.DeleteConnectionRequest;
import io.getlime.app.statement.model.rest.response.CreateStatementAccountResponse;
import io.getlime.app.statement.model.rest.response.DeleteBankConnectionResponse;
import io.getlime.app.statement.model.rest.response.DeleteConnectionResponse;
import io.getlime.app.statement.model.rest.response.GetLinkedAccountListResponse;
import io.getlime.app.statement.model.rest.response.GetStatementResponse;
import io.getlime.app.statement.security.ExpressStatementSignature;
import io.getlime.app.statement.security.RequestCanonizationUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.InvalidKeyException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpRequest;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Class representing a client of Express Statement REST API.
 *
 */
@Component
public class ExpressStatementClient {
    /**
     * Used by buildUri whenever customBaseUrl is null.
     */
    public static String BASE_URL = "https://api.example";
    /**
     * Sent in every request's User-Agent header, giving "ExpressStatement/1.8.4".
     */
    public static String CLIENT_VERSION = "1.8.4";

    /**
     * When true, the interceptor skips response signature checks and logs a warning for every
     * response instead.
     */
    private boolean ignoreIncomingSignatures = false;
    /**
     * Any non-null value, even an empty string, replaces BASE_URL as the base of every request
     * URI.
     */
    private String customBaseUrl;

    /**
     * Supplies the application private key, the app key and the server public key.
     */
    @Autowired
    private ExpressStatementClientConfiguration configuration;

    /**
     * Optional; without it every request goes through a plain, non-customised HTTP request
     * factory.
     */
    @Autowired(required = false)
    private ExpressStatementSslConfiguration sslConfiguration;

    /**
     * Created at most once, on the first request that has a trust store configured, and then
     * reused for every later request.
     */
    private SSLContext sslContext;

    // region Rest template initialization

    private ObjectMapper getMapper() {
        // A new mapper is built for each template, so settings cannot leak between calls. Ignoring
        // unknown properties lets responses carry extra fields without failing, and the Joda
        // module handles Joda date types.
        ObjectMapper mapper = new ObjectMapper();

        // Configure serialization features
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

        // Configure deserialization features
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,false);

        // Joda library support
        mapper.registerModule(new JodaModule());
        return mapper;
    }

    /**
     * A null signatureBaseString means the raw request body is signed; a non-null one is signed
     * instead of the body.
     */
    private RestTemplate defaultRestTemplate(final String signatureBaseString, final String privateKeyBase64, final String publicKeyBase64) {
        final MappingJackson2HttpMessageConverter converter = new MappingJackson2HttpMessageConverter(getMapper());
        final List<HttpMessageConverter<?>> converters = new ArrayList<>();
        converters.add(converter);

        // Signs the request, sends it, reads the whole response body into a string, checks its
        // signature, then returns a wrapper that replays the buffered body.
        final ClientHttpRequestInterceptor interceptor = new ClientHttpRequestInterceptor() {
            @Override
            public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
                try {
                    String requestData;
                    // GET requests pass the canonized query string here, while POST requests pass
                    // null, so the serialized JSON body is signed using the platform default
                    // charset.
                    if (null == signatureBaseString) {
                        requestData = new String(body);
                    } else {
                        requestData = signatureBaseString;
                    }
                    ExpressStatementSignature signature = new ExpressStatementSignature();
                    final String signatureRequest = signature.computeDataSignature(requestData, privateKeyBase64);
                    // Using put replaces any existing signature or user-agent values rather than
                    // adding to them.
                    request.getHeaders().put("X-Data-Signature", Collections.singletonList(signatureRequest));
                    request.getHeaders().put("User-Agent", Collections.singletonList("ExpressStatement/" + CLIENT_VERSION));
                    ClientHttpResponse response = execution.execute(request, body);
                    InputStream inputStream = response.getBody();
                    // Reading the stream consumes the original body, which is why a wrapper
                    // returning the buffered string is returned below.
                    String responseData = IOUtils.toString(inputStream, "UTF-8");
                    // Verify signature
                    if (!ignoreIncomingSignatures) {
                        // If the header is not found by its mixed-case name, a second lookup tries
                        // the all-lowercase name.
                        String signatureBase64 = response.getHeaders().getFirst("X-Data-Signature");
                        if (signatureBase64 == null) {
                            signatureBase64 = response.getHeaders().getFirst("X-Data-Signature".toLowerCase());
                        }
                        // A missing signature closes the response and fails at once, passing null
                        // as the signature to the exception.
                        if (signatureBase64 == null) {
                            response.close();
                            throw new SignatureFailedException(responseData, publicKeyBase64, null);
                        }
                        // A response that fails verification is closed here, as no wrapper is
                        // returned to close it.
                        boolean valid = false;
                        try {
                            valid = signature.validateDataSignature(responseData, publicKeyBase64, signatureBase64);
                        } finally {
                            // Also runs when validateDataSignature throws, so the response is
                            // closed on both a false result and an exception.
                            if (!valid) {
                                response.close();
                            }
                        }
                        if (!valid) {
                            throw new SignatureFailedException(responseData, publicKeyBase64, signatureBase64);
                        }
                    } else {
                        // Logged once per response, not once per client, while the flag stays set.
                        Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "Validation of incoming signature is disabled. Incoming data may not be authentic.");
                    }

                    // close still goes to the original response, so the connection is released
                    // when the template closes the wrapper.
                    return new ClientHttpResponse() {
                        @Override
                        public HttpStatus getStatusCode() throws IOException {
                            return response.getStatusCode();
                        }

                        @Override
                        public int getRawStatusCode() throws IOException {
                            return response.getRawStatusCode();
                        }

                        @Override
                        public String getStatusText() throws IOException {
                            return response.getStatusText();
                        }

                        @Override
                        public void close() {
                            response.close();
                        }

                        @Override
                        public InputStream getBody() throws IOException {
                            // Each call returns a new stream over the same UTF-8 bytes, so the
                            // body can be read more than once.
                            return new ByteArrayInputStream(responseData.getBytes("UTF-8"));
                        }

                        @Override
                        public HttpHeaders getHeaders() {
                            return response.getHeaders();
                        }
                    };
                } catch (InvalidKeySpecException | InvalidKeyException | SignatureException e) {
                    Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, e.getMessage(), e);
                    ErrorException ex = new ErrorException(e.getMessage());
                    ex.getErrors().add(new io.getlime.app.statement.model.rest.objects.Error(
                            "ERROR_KEY_INVALID",
                            "Invalid key or signature input",
                            "Nesprávný formát klíče nebo inicializačních dat podpisu."
                    ));
                    throw ex;
                }
            }
        };

        // The converter list is replaced by this single Jackson converter, so only JSON bodies are
        // read and written.
        final RestTemplate template = new RestTemplate(getClientHttpRequestFactory());
        template.setMessageConverters(converters);
        template.setInterceptors(Collections.singletonList(interceptor));
        return template;
    }

    /**
     * With no SSL configuration, or with an empty trust store and no cached context (for example
     * trustStore ""), it returns a plain factory. Otherwise it builds the context once from the
     * trust store and password and returns an HTTPS factory over it. Once the context is cached,
     * the trust store is not checked again.
     */
    protected ClientHttpRequestFactory getClientHttpRequestFactory() {
        if (sslConfiguration != null) {
            final String trustStore = sslConfiguration.getSslTrustStore();
            if (sslContext == null && (trustStore == null || trustStore.length() < 1)) {
                return new SimpleClientHttpRequestFactory();
            }
            if (sslContext == null) {
                final String trustStorePassword = sslConfiguration.getSslTrustStorePassword();
                sslContext = SSLContextFactory.createSslContext(trustStore, trustStorePassword);
            }
            return new SimpleClientHttpsRequestFactory(sslContext);
        }
        return new SimpleClientHttpRequestFactory();
    }

    private URI buildUri(String resourcePath) {
        return buildUri(resourcePath, null);
    }

    private URI buildUri(String resourcePath, Map<String, String> parameters) {
        // Chosen again on every request, so calling setCustomBaseUrl affects the next call.
        String url = customBaseUrl != null ? customBaseUrl : BASE_URL;
        UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(url)
                .path(resourcePath);
        if (parameters != null) {
            // Parameters are added in the map's iteration order, which a HashMap does not define.
            // httpGet signs the query taken from the URI built here, so the signed data matches
            // what is sent.
            for (String key: parameters.keySet()) {
                builder.queryParam(key, parameters.get(key));
            }
        }
        // encode() percent-encodes the URI components before converting them to a URI.
        return builder.build().encode().toUri();
    }

    // endregion

    // region Private methods for HTTP GET and POST requests

    private <T> T httpGet(final String resourcePath, Map<String, String> params, final Class<T> responseType, String publicKey) throws ErrorException {
        // The URI is built before the template so that the canonized query comes from the exact
        // URI that will be requested.
        final URI uri = buildUri(resourcePath, params);

        final RestTemplate restTemplate = defaultRestTemplate(
                RequestCanonizationUtils.canonizeGetParameters(uri.getQuery()),
                configuration.getApplicationPrivateKey(),
                publicKey
        );

        // A GET sends no entity, so the interceptor signs the canonized query rather than the
        // empty body.
        final ResponseEntity<T> responseEntity = restTemplate.exchange(uri,
                HttpMethod.GET,
                null,
                responseType);

        // This is null if the response has no body.
        return responseEntity.getBody();
    }


    /**
     * Passes null as the signature base, so the interceptor signs the JSON bytes the converter
     * produces for requestObject.
     */
    private <T> T httpPost(final String resourcePath, Object requestObject, final Class<T> responseType, String publicKey) throws ErrorException {
        final URI uri = buildUri(resourcePath);

        final RestTemplate restTemplate = defaultRestTemplate(
                null,
                configuration.getApplicationPrivateKey(),
                publicKey
        );

        final ResponseEntity<T> responseEntity = restTemplate.exchange(uri,
                HttpMethod.POST,
                new HttpEntity<>(requestObject),
                responseType);

        return responseEntity.getBody();
    }

    // endregion

    // region Public API methods of Express Statement REST client

    public CreateStatementAccountResponse initExpressStatement() throws ErrorException {
        // Every call creates a new timestamp and nonce. The response is checked against the server
        // public key from configuration, whereas the session-based methods below use the session
        // public key supplied by the caller.
        Map<String, String> params = new HashMap<>();
        params.put("appKey", configuration.getApplicationAppKey());
        params.put("timestamp", ISO8601Utils.format(new Date()));
        params.put("nonce", ExpressStatementSignature.generateNonce());

        return httpGet("/api/statement/id",
                params,
                CreateStatementAccountResponse.class,
                configuration.getServerPublicKey()
        );
    }

    /**
     * Sends sessionId as a query parameter next to appKey, timestamp and nonce. The response must
     * be signed with the key matching sessionPublicKey.
     */
    public GetLinkedAccountListResponse fetchConnectedBankList(String sessionId, String sessionPublicKey) throws ErrorException {
        Map<String, String> params = new HashMap<>();
        params.put("appKey", configuration.getApplicationAppKey());
        params.put("timestamp", ISO8601Utils.format(new Date()));
        params.put("nonce", ExpressStatementSignature.generateNonce());
        params.put("sessionId", sessionId);


        return httpGet("/api/statement/bank/list",
                params,
                GetLinkedAccountListResponse.class,
                sessionPublicKey
        );
    }

    /**
     * Sends the session ID, bank code (bic), app key, timestamp and nonce in a POST body, which is
     * the data that gets signed.
     */
    public DeleteBankConnectionResponse deleteAllConnectionsForBank(String sessionId, String bic, String sessionPublicKey) throws ErrorException {
        DeleteBankConnectionRequest requestObject = new DeleteBankConnectionRequest();
        requestObject.setSessionId(sessionId);
        requestObject.setBic(bic);
        requestObject.setAppKey(configuration.getApplicationAppKey());
        requestObject.setTimestamp(ISO8601Utils.format(new Date()));
        requestObject.setNonce(ExpressStatementSignature.generateNonce());

        return httpPost("/api/statement/bank/delete",
                requestObject,
                DeleteBankConnectionResponse.class,
                sessionPublicKey
        );
    }

    /**
     * Same as deleteAllConnectionsForBank but without a bic, posted to a different path.
     */
    public DeleteConnectionResponse deleteAllConnections(String sessionId, String sessionPublicKey) throws ErrorException {
        DeleteConnectionRequest requestObject = new DeleteConnectionRequest();
        requestObject.setSessionId(sessionId);
        requestObject.setAppKey(configuration.getApplicationAppKey());
        requestObject.setTimestamp(ISO8601Utils.format(new Date()));
        requestObject.setNonce(ExpressStatementSignature.generateNonce());

        return httpPost("/api/statement/delete",
                requestObject,
                DeleteConnectionResponse.class,
                sessionPublicKey
        );
    }

    /**
     * Built the same way as fetchConnectedBankList, but against the export path and returning a
     * statement response.
     */
    public GetStatementResponse getExpressStatement(String sessionId, String sessionPublicKey) throws ErrorException {
        Map<String, String> params = new HashMap<>();
        params.put("appKey", configuration.getApplicationAppKey());
        params.put("timestamp", ISO8601Utils.format(new Date()));
        params.put("nonce", ExpressStatementSignature.generateNonce());
        params.put("sessionId", sessionId);

        return httpGet("/api/statement/export",
                params,
                GetStatementResponse.class,
                sessionPublicKey
        );
    }

    // endregion

    // region Getters and setters

    public boolean isIgnoreIncomingSignatures() {
        return ignoreIncomingSignatures;
    }

    /**
     * Read by the interceptor at each response, so the change applies from the next request
     * onward.
     */
    public void setIgnoreIncomingSignatures(boolean ignoreIncomingSignatures) {
        this.ignoreIncomingSignatures = ignoreIncomingSignatures;
    }

    public String getCustomBaseUrl() {
        return customBaseUrl;
    }

    /**
     * Passing null makes later requests use BASE_URL again.
     */
    public void setCustomBaseUrl(String customBaseUrl) {
        this.customBaseUrl = customBaseUrl;
    }

    // endregion

}
