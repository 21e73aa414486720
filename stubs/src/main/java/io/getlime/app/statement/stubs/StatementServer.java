/*
 * Stand-in of the statement API server, for trying and testing the client; it is not the real server.
 * It keeps its sessions in memory and links every account of its bank data file to each new session.
 */
package io.getlime.app.statement.stubs;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.getlime.app.statement.model.rest.objects.BankAccount;
import io.getlime.app.statement.model.rest.objects.Error;
import io.getlime.app.statement.model.rest.response.CreateStatementAccountResponse;
import io.getlime.app.statement.model.rest.response.DeleteBankConnectionResponse;
import io.getlime.app.statement.model.rest.response.DeleteConnectionResponse;
import io.getlime.app.statement.model.rest.response.GetLinkedAccountListResponse;
import io.getlime.app.statement.model.rest.response.GetStatementResponse;
import io.getlime.app.statement.security.ExpressStatementSignature;
import io.getlime.app.statement.security.RequestCanonizationUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StatementServer {

    private static class Session {
        String privateKey;
        List<BankAccount> accounts;
    }

    private final ObjectMapper mapper = new ObjectMapper().registerModule(new JodaModule());
    private final ExpressStatementSignature signature = new ExpressStatementSignature();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Properties keys = new Properties();
    private final List<BankAccount> bankAccounts = new ArrayList<>();

    private StatementServer(String keysFile, String dataFile) throws IOException {
        try (InputStream in = new FileInputStream(keysFile)) {
            keys.load(in);
        }
        Map<String, List<BankAccount>> accountsByBic = mapper.readValue(new File(dataFile), new TypeReference<Map<String, List<BankAccount>>>() {});
        for (Map.Entry<String, List<BankAccount>> bank : accountsByBic.entrySet()) {
            for (BankAccount account : bank.getValue()) {
                account.setBic(bank.getKey());
                bankAccounts.add(account);
            }
        }
    }

    /**
     * Start the server on localhost, serving HTTPS when a JKS key store is given.
     * @param port Port, 0 for any free one
     * @param keysFile Properties with appKey, appPublicKey and serverPrivateKey
     * @param dataFile JSON with the accounts of each bic
     * @param keyStore JKS key store for HTTPS, or null for HTTP
     * @param keyStorePassword Password of the key store
     * @return The running server
     */
    public static HttpServer start(int port, String keysFile, String dataFile, String keyStore, String keyStorePassword) throws IOException, GeneralSecurityException {
        InetSocketAddress address = new InetSocketAddress("localhost", port);
        HttpServer server;
        if (keyStore == null) {
            server = HttpServer.create(address, 0);
        } else {
            KeyStore store = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(keyStore)) {
                store.load(in, keyStorePassword.toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(store, keyStorePassword.toCharArray());
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers.getKeyManagers(), null, null);
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            server = httpsServer;
        }
        server.createContext("/api/statement/", new StatementServer(keysFile, dataFile)::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], args.length > 3 ? args[3] : null, args.length > 4 ? args[4] : null);
        System.out.println("Statement API stand-in listening on localhost:" + server.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = new HashMap<>();
        String signedData;
        if ("POST".equals(exchange.getRequestMethod())) {
            signedData = new String(ByteStreams.toByteArray(exchange.getRequestBody()), StandardCharsets.UTF_8);
            params = mapper.readValue(signedData, new TypeReference<Map<String, String>>() {});
        } else {
            String query = exchange.getRequestURI().getQuery();
            for (String parameter : query.split("&")) {
                String[] pair = parameter.split("=", 2);
                params.put(pair[0], pair[1]);
            }
            signedData = RequestCanonizationUtils.canonizeGetParameters(query);
        }
        Session session = sessions.get(String.valueOf(params.get("sessionId")));
        String signingKey = session != null ? session.privateKey : keys.getProperty("serverPrivateKey");
        int status = 200;
        Object response;
        boolean authentic;
        try {
            String requestSignature = exchange.getRequestHeaders().getFirst("X-Data-Signature");
            authentic = keys.getProperty("appKey").equals(params.get("appKey")) && requestSignature != null
                    && signature.validateDataSignature(signedData, keys.getProperty("appPublicKey"), requestSignature);
        } catch (GeneralSecurityException e) {
            authentic = false;
        }
        try {
            if (!authentic) {
                status = 401;
                response = new Error("ERROR_SIGNATURE", "Unknown application or invalid signature", null);
            } else if (path.equals("/api/statement/id")) {
                response = createSession();
            } else if (session == null) {
                status = 404;
                response = new Error("ERROR_SESSION", "Unknown session", null);
            } else if (path.equals("/api/statement/bank/list")) {
                List<BankAccount> linkedAccounts = new ArrayList<>();
                for (BankAccount account : session.accounts) {
                    BankAccount linkedAccount = new BankAccount();
                    linkedAccount.setBic(account.getBic());
                    linkedAccount.setNumber(account.getNumber());
                    linkedAccounts.add(linkedAccount);
                }
                GetLinkedAccountListResponse listResponse = new GetLinkedAccountListResponse();
                listResponse.setAccounts(linkedAccounts);
                response = listResponse;
            } else if (path.equals("/api/statement/export")) {
                GetStatementResponse statementResponse = new GetStatementResponse();
                statementResponse.setAccounts(session.accounts);
                response = statementResponse;
            } else if (path.equals("/api/statement/bank/delete")) {
                List<String> accountNumbers = new ArrayList<>();
                for (Iterator<BankAccount> accounts = session.accounts.iterator(); accounts.hasNext(); ) {
                    BankAccount account = accounts.next();
                    if (account.getBic().equals(params.get("bic"))) {
                        accountNumbers.add(account.getNumber());
                        accounts.remove();
                    }
                }
                DeleteBankConnectionResponse deleteResponse = new DeleteBankConnectionResponse();
                deleteResponse.setBic(params.get("bic"));
                deleteResponse.setAccountNumbers(accountNumbers);
                response = deleteResponse;
            } else if (path.equals("/api/statement/delete")) {
                TreeSet<String> bics = new TreeSet<>();
                for (BankAccount account : session.accounts) {
                    bics.add(account.getBic());
                }
                session.accounts.clear();
                DeleteConnectionResponse deleteResponse = new DeleteConnectionResponse();
                deleteResponse.setBics(new ArrayList<>(bics));
                response = deleteResponse;
            } else {
                status = 404;
                response = new Error("ERROR_NOT_FOUND", "Unknown resource " + path, null);
            }
            byte[] body = mapper.writeValueAsBytes(response);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.getResponseHeaders().set("X-Data-Signature", signature.computeDataSignature(new String(body, StandardCharsets.UTF_8), signingKey));
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        } finally {
            exchange.close();
        }
    }

    private CreateStatementAccountResponse createSession() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair keyPair = generator.generateKeyPair();
        Session session = new Session();
        session.privateKey = Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded());
        session.accounts = new ArrayList<>(bankAccounts);
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, session);
        CreateStatementAccountResponse response = new CreateStatementAccountResponse();
        response.setSessionId(sessionId);
        response.setSessionPublicKey(Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()));
        return response;
    }

}
