package io.getlime.app.statement.example;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import io.getlime.app.statement.client.ExpressStatementClient;
import io.getlime.app.statement.client.config.ExpressStatementClientConfiguration;
import io.getlime.app.statement.client.config.ExpressStatementSslConfiguration;
import io.getlime.app.statement.model.rest.response.CreateStatementAccountResponse;
import io.getlime.app.statement.model.rest.response.GetLinkedAccountListResponse;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Example caller of the statement API: starts a session, lists and exports its accounts, then unlinks
 * one bank and all the others.
 * Arguments: the API address, then the properties files with the configuration.
 */
public class StatementExample {

    /**
     * Create the client in a Spring context, with the configuration beans read from the properties
     * @param properties Keys of the application and the server, and the trust store when one is set
     * @return Client from the context
     */
    public static ExpressStatementClient createClient(Properties properties) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.registerBean(ExpressStatementClientConfiguration.class, () -> new ExpressStatementClientConfiguration() {
            @Override
            public String getServerPublicKey() {
                return properties.getProperty("serverPublicKey");
            }

            @Override
            public String getApplicationAppKey() {
                return properties.getProperty("applicationAppKey");
            }

            @Override
            public String getApplicationPrivateKey() {
                return properties.getProperty("applicationPrivateKey");
            }
        });
        if (properties.getProperty("sslTrustStore") != null) {
            context.registerBean(ExpressStatementSslConfiguration.class, () -> new ExpressStatementSslConfiguration() {
                @Override
                public String getSslTrustStore() {
                    return properties.getProperty("sslTrustStore");
                }

                @Override
                public String getSslTrustStorePassword() {
                    return properties.getProperty("sslTrustStorePassword");
                }
            });
        }
        context.register(ExpressStatementClient.class);
        context.refresh();
        return context.getBean(ExpressStatementClient.class);
    }

    /**
     * Read the properties files, a later file adding to the earlier ones
     * @param files Paths of the files
     * @return Properties of all the files
     */
    public static Properties readProperties(String... files) throws IOException {
        Properties properties = new Properties();
        for (String file : files) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
        }
        return properties;
    }

    public static void main(String[] args) throws Exception {
        ExpressStatementClient client = createClient(readProperties(Arrays.copyOfRange(args, 1, args.length)));
        client.setCustomBaseUrl(args[0]);
        ObjectWriter printer = new ObjectMapper().registerModule(new JodaModule())
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS).writerWithDefaultPrettyPrinter();

        CreateStatementAccountResponse session = client.initExpressStatement();
        System.out.println("Session: " + printer.writeValueAsString(session));
        String sessionId = session.getSessionId();
        String sessionPublicKey = session.getSessionPublicKey();
        GetLinkedAccountListResponse linkedAccounts = client.fetchConnectedBankList(sessionId, sessionPublicKey);
        System.out.println("Linked accounts: " + printer.writeValueAsString(linkedAccounts));
        System.out.println("Statement: " + printer.writeValueAsString(client.getExpressStatement(sessionId, sessionPublicKey)));
        String bic = linkedAccounts.getAccounts().get(0).getBic();
        System.out.println("Unlinked: " + printer.writeValueAsString(client.deleteAllConnectionsForBank(sessionId, bic, sessionPublicKey)));
        System.out.println("Linked accounts: " + printer.writeValueAsString(client.fetchConnectedBankList(sessionId, sessionPublicKey)));
        System.out.println("Unlinked: " + printer.writeValueAsString(client.deleteAllConnections(sessionId, sessionPublicKey)));
    }

}
