/*
 * Stand-in for ExoPlayer 2's VideoListener (exoplayer-core, not served by the registry): told the
 * size of the video its container gives.
 */
package com.google.android.exoplayer2.video;

public interface VideoListener {
    default void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    }
}
