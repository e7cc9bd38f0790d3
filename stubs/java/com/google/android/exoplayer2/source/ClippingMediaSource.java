/*
 * Stand-in for ExoPlayer 2's ClippingMediaSource (exoplayer-core, not served by the registry): a
 * part of a source, from a start to an end in microseconds, played as a media of its own.
 */
package com.google.android.exoplayer2.source;

import java.io.IOException;

public final class ClippingMediaSource implements MediaSource {
    private final MediaSource source;
    private final long startUs;
    private final long endUs;

    public ClippingMediaSource(MediaSource source, long startPositionUs, long endPositionUs) {
        this.source = source;
        this.startUs = startPositionUs;
        this.endUs = endPositionUs;
    }

    /** The start of the part in the whole media. */
    public long getStartUs() {
        return startUs;
    }

    @Override
    public Info read() throws IOException {
        Info info = source.read();
        long end = Math.min(endUs, info.durationUs);
        info.durationUs = Math.max(0, end - Math.min(startUs, end));
        return info;
    }
}
