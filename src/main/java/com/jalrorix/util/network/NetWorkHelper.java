/*
 * Lazily builds one OkHttp client with a 15 s connect timeout and a 60 s read timeout, then hands
 * that same instance to every caller.
 */
package com.jalrorix.util.network;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The shared OkHttp client for downloads and speed tests.
 */
public class NetWorkHelper {
    private static OkHttpClient client;

    /**
     * synchronized, so two threads calling at once cannot build two clients.
     */
    public static synchronized OkHttpClient getOkHttpClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }
}
