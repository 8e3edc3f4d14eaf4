/*
 * Stand-in for the maker's TMDb client library (not served). The stand-in client answers from a local
 * catalogue, so nothing here goes on the network.
 */
package com.calvaria.android.tmdb.tools;

public final class RestClient {

    private RestClient() {
    }

    /**
     * Says how the site would be reached. The stand-in makes no DNS lookup: the movie data comes from
     * the catalogue shipped with the client, so the answer only names the site for the log.
     */
    public static String resolveDNS(String host) {
        return String.format("%s: not resolved (local movie catalogue in use)", host);
    }
}
