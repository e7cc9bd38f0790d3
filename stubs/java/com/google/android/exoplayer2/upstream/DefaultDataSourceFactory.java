/*
 * Stand-in for ExoPlayer 2's DefaultDataSourceFactory (not served by the registry): files and content on the device, everything else through the base factory.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DefaultDataSourceFactory implements DataSource.Factory {
    private final Context context;
    private final DataSource.Factory baseFactory;

    public DefaultDataSourceFactory(Context context, DefaultBandwidthMeter listener, DataSource.Factory baseFactory) {
        this.context = context.getApplicationContext();
        this.baseFactory = baseFactory;
    }

    @Override
    public InputStream open(Uri uri) throws IOException {
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return new FileInputStream(uri.getPath());
        }
        if ("content".equals(uri.getScheme())) {
            return context.getContentResolver().openInputStream(uri);
        }
        return baseFactory.open(uri);
    }
}
