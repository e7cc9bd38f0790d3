/*
 * Stand-in for ExoPlayer 2's ExoPlayerFactory (exoplayer-core, not served by the registry).
 */
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public final class ExoPlayerFactory {
    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context) {
        return new SimpleExoPlayer();
    }

    /**
     * Arguments are ignored here, unlike ExoPlayer, which uses them.
     */
    public static SimpleExoPlayer newSimpleInstance(DefaultRenderersFactory renderersFactory, DefaultTrackSelector trackSelector) {
        return new SimpleExoPlayer();
    }
}
