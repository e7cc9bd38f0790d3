/*
 * Stand-in for ExoPlayer 2's DataSource (not served by the registry): where media bytes come from.
 */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public interface DataSource {
    interface Factory {
        /** The media's bytes. */
        InputStream open(Uri uri) throws IOException;
    }
}
