/*
 * Stand-in for ExoPlayer 2's MediaSource (not served by the registry): what the player plays.
 */
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface MediaSource {
    /** Reads the media whole and finds its length (ms) and picture size; called off the main thread. */
    long[] load() throws IOException;
}
