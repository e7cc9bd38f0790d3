/*
 * Stand-in for ExoPlayer 2's SimpleExoPlayer (not served by the registry): a plain player that
 * reads its media whole, knows its length and picture size from the container, keeps its
 * position and play state by the clock and reports to its listeners on the main thread. It
 * decodes nothing: no picture reaches a screen and no sound the speaker.
 */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SimpleExoPlayer {
    /** Told the picture size once the media is read. */
    public interface VideoListener {
        void onVideoSizeChanged(int width, int height);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Player.EventListener> listeners = new ArrayList<>();
    private VideoListener videoListener;
    private int state = Player.STATE_IDLE;
    private boolean playWhenReady;
    private long duration = -9223372036854775807L;
    private long position;
    private long since;
    private float volume = 1f;
    private int loads;

    private final Runnable end = () -> {
        position = duration;
        setState(Player.STATE_ENDED);
    };

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    public void prepare(MediaSource source, boolean resetPosition, boolean resetState) {
        int load = ++loads;
        if (resetPosition) {
            position = 0;
        }
        setState(Player.STATE_BUFFERING);
        new Thread(() -> {
            try {
                long[] media = source.load();
                handler.post(() -> {
                    if (load == loads) {
                        loaded(media);
                    }
                });
            } catch (IOException e) {
                handler.post(() -> {
                    if (load == loads) {
                        setState(Player.STATE_IDLE);
                        for (Player.EventListener listener : new ArrayList<>(listeners)) {
                            listener.onPlayerError(ExoPlaybackException.createForSource(e));
                        }
                    }
                });
            }
        }, "SimpleExoPlayer").start();
    }

    private void loaded(long[] media) {
        duration = media[0];
        position = Math.min(position, duration);
        for (Player.EventListener listener : new ArrayList<>(listeners)) {
            listener.onTimelineChanged(new Timeline(), null);
            listener.onTracksChanged(new TrackGroupArray(), new TrackSelectionArray());
        }
        if (videoListener != null && media[1] > 0) {
            videoListener.onVideoSizeChanged((int) media[1], (int) media[2]);
        }
        since = SystemClock.elapsedRealtime();
        setState(position >= duration ? Player.STATE_ENDED : Player.STATE_READY);
    }

    private void setState(int state) {
        this.state = state;
        handler.removeCallbacks(end);
        if (state == Player.STATE_READY && playWhenReady) {
            handler.postDelayed(end, duration - position);
        }
        for (Player.EventListener listener : new ArrayList<>(listeners)) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    public int getPlaybackState() {
        return state;
    }

    public void setPlayWhenReady(boolean play) {
        position = getCurrentPosition();
        since = SystemClock.elapsedRealtime();
        playWhenReady = play;
        setState(state);
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void seekTo(long positionMs) {
        position = Math.max(0, duration > 0 ? Math.min(positionMs, duration) : positionMs);
        since = SystemClock.elapsedRealtime();
        for (Player.EventListener listener : new ArrayList<>(listeners)) {
            listener.onPositionDiscontinuity();
        }
        if (state == Player.STATE_READY || state == Player.STATE_ENDED) {
            setState(position >= duration ? Player.STATE_ENDED : Player.STATE_READY);
        }
    }

    public void seekTo(int windowIndex, long positionMs) {
        seekTo(positionMs);
    }

    public long getCurrentPosition() {
        if (state == Player.STATE_READY && playWhenReady) {
            return Math.min(duration, position + SystemClock.elapsedRealtime() - since);
        }
        return position;
    }

    public long getDuration() {
        return duration;
    }

    public int getCurrentWindowIndex() {
        return 0;
    }

    public boolean isCurrentWindowSeekable() {
        return state == Player.STATE_READY || state == Player.STATE_ENDED;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    public void release() {
        loads++;
        handler.removeCallbacks(end);
        listeners.clear();
        state = Player.STATE_IDLE;
    }
}
