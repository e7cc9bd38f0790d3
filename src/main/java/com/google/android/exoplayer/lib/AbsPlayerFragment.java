package com.google.android.exoplayer.lib;

import android.support.v4.app.Fragment;

/**
 * The base of the video player fragments, with the listener of what the player does.
 */
public abstract class AbsPlayerFragment extends Fragment {

    /**
     * a(boolean) play/pause tapped; b(boolean) buffering; a() started; a(long) the length in ms,
     * known; b() paused; a(Exception) failed; c() ended; d() closed.
     */
    public interface a {
        void a(boolean playWhenReady);

        void b(boolean isBuffering);

        void a();

        void a(long length);

        void b();

        void a(Exception e);

        void c();

        void d();
    }
}
