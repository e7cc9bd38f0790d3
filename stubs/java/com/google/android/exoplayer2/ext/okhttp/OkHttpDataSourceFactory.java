/*
 * Stand-in for ExoPlayer 2's OkHttp extension's OkHttpDataSourceFactory (not served by the registry): HTTP(S) media fetched with OkHttp and the user agent.
 */
package com.google.android.exoplayer2.ext.okhttp;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpDataSourceFactory implements DataSource.Factory {
    private final Call.Factory callFactory;
    private final String userAgent;

    /**
     * The bandwidth meter is not stored, so no transfer is reported to it, unlike the extension,
     * which notifies it.
     */
    public OkHttpDataSourceFactory(Call.Factory callFactory, String userAgent, DefaultBandwidthMeter listener) {
        this.callFactory = callFactory;
        this.userAgent = userAgent;
    }

    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            private Response response;
            private InputStream in;

            @Override
            public long open(DataSpec dataSpec) throws IOException {
                response = callFactory.newCall(new Request.Builder().url(dataSpec.uri.toString())
                        .header("User-Agent", userAgent).build()).execute();
                if (!response.isSuccessful()) {
                    response.close();
                    // Unsuccessful responses throw FileNotFoundException here, whereas the
                    // extension throws InvalidResponseCodeException.
                    throw new FileNotFoundException("HTTP " + response.code() + " " + dataSpec.uri);
                }
                in = response.body().byteStream();
                return response.body().contentLength();
            }

            @Override
            public int read(byte[] buffer, int offset, int readLength) throws IOException {
                return in.read(buffer, offset, readLength);
            }

            @Override
            public void close() {
                if (response != null) {
                    response.close();
                }
            }
        };
    }
}
