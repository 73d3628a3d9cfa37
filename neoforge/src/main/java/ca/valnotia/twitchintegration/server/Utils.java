package ca.valnotia.twitchintegration.server;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

// Helpers for the local server's requests
public class Utils {

    /**
     * Splits the request's query into its parameters, each decoded after the split
     * @param exchange The request
     * @return key=value strings, empty if the request has no query
     */
    public String[] handleQueryParams(HttpExchange exchange) {
        // The raw query is split on '&' before decoding, so an encoded "%26" stays inside its
        // value. For example, "code=a%26b&x=1" gives "code=a&b" and "x=1".
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) {
            return new String[0];
        }
        String[] params = query.split("&");
        for (int i = 0; i < params.length; i++) {
            params[i] = URLDecoder.decode(params[i], StandardCharsets.UTF_8);
        }
        return params;
    }

}
