/*
 * Stand-in for ExoPlayer 2's Player (exoplayer-core, not served by the registry): a player's play
 * state and position, and the listener of its state changes and errors.
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface EventListener {
        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        default void onPlayerError(ExoPlaybackException error) {
        }

        default void onTimelineChanged(Timeline timeline, Object manifest) {
        }

        default void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        default void onLoadingChanged(boolean isLoading) {
        }

        default void onPositionDiscontinuity() {
        }

        default void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }
    }

    /**
     * Only a few of ExoPlayer's Player methods are declared here; the library's interface has many
     * more, such as getBufferedPosition.
     */
    void addListener(EventListener listener);

    void removeListener(EventListener listener);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    int getPlaybackState();

    void seekTo(long positionMs);

    long getCurrentPosition();

    long getDuration();

    void release();
}
