/*
 * Stand-in for ExoPlayer 2's ExoPlaybackException (exoplayer-core, not served by the registry):
 * a playback error and the source error that caused it.
 */
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {
    private ExoPlaybackException(Throwable cause) {
        super(cause);
    }

    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(cause);
    }
}
