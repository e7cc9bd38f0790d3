package com.google.android.exoplayer.lib;

import android.support.v4.app.Fragment;

/**
 * The base of the video player fragments, with the listener of what the player does.
 */
public abstract class AbsPlayerFragment extends Fragment {

    /**
     * Told what the player does; the length is in ms.
     */
    public interface PlayerListener {
        void onPlayPauseClicked(boolean playWhenReady);

        void onBufferingChanged(boolean isBuffering);

        void onStarted();

        void onDurationKnown(long length);

        void onPaused();

        void onError(Exception e);

        void onEnded();

        void onClosed();
    }
}
