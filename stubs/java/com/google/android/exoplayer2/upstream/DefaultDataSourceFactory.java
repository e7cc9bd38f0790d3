/*
 * Stand-in for ExoPlayer 2's DefaultDataSourceFactory (exoplayer-core, not served by the
 * registry): its sources read a file or a content: address, and an http(s) address through the
 * base factory (OkHttp with the user agent when none is given).
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private final Context context;
    private final DataSource.Factory baseFactory;

    public DefaultDataSourceFactory(Context context, String userAgent) {
        this(context, null, new OkHttpDataSourceFactory(CLIENT, userAgent, null));
    }

    /**
     * The bandwidth listener is not kept, so transfers go unreported, unlike the library.
     */
    public DefaultDataSourceFactory(Context context, DefaultBandwidthMeter listener, DataSource.Factory baseFactory) {
        this.context = context.getApplicationContext();
        this.baseFactory = baseFactory;
    }

    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            private InputStream in;
            private DataSource base;

            @Override
            public long open(DataSpec dataSpec) throws IOException {
                Uri uri = dataSpec.uri;
                String scheme = uri.getScheme();
                if ("http".equals(scheme) || "https".equals(scheme)) {
                    base = baseFactory.createDataSource();
                    return base.open(dataSpec);
                }
                if ("content".equals(scheme)) {
                    in = context.getContentResolver().openInputStream(uri);
                    return -1;
                }
                // Every other scheme is opened as a file path here; the library's
                // DefaultDataSource also reads asset: addresses.
                FileInputStream file = new FileInputStream(uri.getPath());
                in = file;
                return file.getChannel().size();
            }

            @Override
            public int read(byte[] buffer, int offset, int readLength) throws IOException {
                return base != null ? base.read(buffer, offset, readLength) : in.read(buffer, offset, readLength);
            }

            @Override
            public void close() throws IOException {
                if (in != null) {
                    in.close();
                }
                if (base != null) {
                    base.close();
                }
            }
        };
    }
}
