package com.welvivex.cerberus;

import okhttp3.OkHttpClient;

/**
 * Makes the HTTP client that talks to the licence server.
 */
public class HttpClientProvider {

    /**
     * Each call builds a new client with OkHttp's defaults.
     */
    public static OkHttpClient createClient() {
        return new OkHttpClient();
    }
}
