package io.getlime.app.statement.security;

import io.getlime.app.statement.model.base.SignableObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Canonical forms of request data, used as the signature base.
 */
public final class RequestCanonizationUtils {

    private RequestCanonizationUtils() {

    }

    /**
     * Canonize the parameters of a query string, so that their order does not matter
     * @param query Decoded query string, such as "a=1&amp;b=2"
     * @return Canonical string of the parameters
     */
    public static String canonizeGetParameters(String query) {
        Map<String, String> parameters = new HashMap<>();
        for (String parameter : query.split("&")) {
            String[] pair = parameter.split("=", 2);
            parameters.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        return SignableObject.convertMap(parameters);
    }

}
