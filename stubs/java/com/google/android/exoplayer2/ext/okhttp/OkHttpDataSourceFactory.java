/*
 * Stand-in for ExoPlayer 2's OkHttp extension's OkHttpDataSourceFactory (not served by the registry): HTTP(S) media fetched with OkHttp and the user agent.
 */
package com.google.android.exoplayer2.ext.okhttp;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpDataSourceFactory implements DataSource.Factory {
    private final Call.Factory callFactory;
    private final String userAgent;

    public OkHttpDataSourceFactory(Call.Factory callFactory, String userAgent, DefaultBandwidthMeter listener) {
        this.callFactory = callFactory;
        this.userAgent = userAgent;
    }

    @Override
    public InputStream open(Uri uri) throws IOException {
        Response response = callFactory.newCall(new Request.Builder().url(uri.toString()).header("User-Agent", userAgent).build()).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("HTTP " + response.code() + " " + uri);
        }
        return response.body().byteStream();
    }
}
