package ca.valnotia.twitchintegration.server;

import com.sun.net.httpserver.HttpExchange;

// Helpers for the local server's requests
public class Utils {

    /**
     * Splits the request's query into its parameters
     * @param exchange The request
     * @return key=value strings, empty if the request has no query
     */
    public String[] handleQueryParams(HttpExchange exchange) {
        String query = exchange.getRequestURI().getQuery();
        if (query == null) {
            return new String[0];
        }
        return query.split("&");
    }

}
