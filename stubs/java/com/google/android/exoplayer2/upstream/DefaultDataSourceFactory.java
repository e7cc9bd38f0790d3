/*
 * Stand-in for ExoPlayer 2's DefaultDataSourceFactory (exoplayer-core, not served by the
 * registry): its sources read a file, a content: address or an http(s) address.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private final Context context;
    private final String userAgent;

    public DefaultDataSourceFactory(Context context, String userAgent) {
        this.context = context.getApplicationContext();
        this.userAgent = userAgent;
    }

    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            private InputStream in;
            private Response response;

            @Override
            public long open(DataSpec dataSpec) throws IOException {
                Uri uri = dataSpec.uri;
                String scheme = uri.getScheme();
                if ("http".equals(scheme) || "https".equals(scheme)) {
                    response = CLIENT.newCall(new Request.Builder().url(uri.toString())
                            .header("User-Agent", userAgent).build()).execute();
                    if (!response.isSuccessful()) {
                        response.close();
                        throw new FileNotFoundException("HTTP " + response.code() + " " + uri);
                    }
                    in = response.body().byteStream();
                    return response.body().contentLength();
                }
                if ("content".equals(scheme)) {
                    in = context.getContentResolver().openInputStream(uri);
                    return -1;
                }
                FileInputStream file = new FileInputStream(uri.getPath());
                in = file;
                return file.getChannel().size();
            }

            @Override
            public int read(byte[] buffer, int offset, int readLength) throws IOException {
                return in.read(buffer, offset, readLength);
            }

            @Override
            public void close() throws IOException {
                if (in != null) {
                    in.close();
                }
                if (response != null) {
                    response.close();
                }
            }
        };
    }
}
