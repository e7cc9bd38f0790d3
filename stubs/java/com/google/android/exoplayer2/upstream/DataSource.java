/*
 * Stand-in for ExoPlayer 2's DataSource (exoplayer-core, not served by the registry): reads the
 * bytes of a media.
 */
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

public interface DataSource {
    interface Factory {
        DataSource createDataSource();
    }

    /** Opens the media; its length in bytes, or -1 when not known. */
    long open(DataSpec dataSpec) throws IOException;

    /** Reads into the buffer; -1 at the end. */
    int read(byte[] buffer, int offset, int readLength) throws IOException;

    void close() throws IOException;
}
