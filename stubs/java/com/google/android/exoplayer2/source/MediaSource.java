/*
 * Stand-in for ExoPlayer 2's MediaSource (exoplayer-core, not served by the registry): the media
 * a player plays. Here a source reads its media whole and tells what its container says.
 */
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface MediaSource {
    /** What the container tells: the length in microseconds and the video's size (0 for audio). */
    final class Info {
        public long durationUs;
        public int width;
        public int height;
    }

    /** Reads the media (off the main thread); throws when it can't be had or has no length. */
    Info read() throws IOException;
}
