/*
 * Stand-in for ExoPlayer 2's SimpleExoPlayer (exoplayer-core, not served by the registry), a
 * plain player: it reads its source on a loader thread and learns the length from the container;
 * then its position runs with the clock while it plays, up to the end. Nothing is decoded or
 * shown: the states, the position and the errors are what it gives.
 */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.video.VideoListener;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<VideoListener> videoListeners = new CopyOnWriteArrayList<>();
    private final Runnable end = this::onEnded;
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    private long durationMs = TIME_UNSET;
    private long positionMs;
    private long runningSince;
    private int generation;

    SimpleExoPlayer() {
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void addVideoListener(VideoListener listener) {
        videoListeners.add(listener);
    }

    /** Prepares the source, from the start when resetPosition, else from the position held. */
    public void prepare(MediaSource source, boolean resetPosition, boolean resetState) {
        // resetState is ignored here, while ExoPlayer uses it to drop the timeline and tracks it
        // holds.
        if (resetPosition) {
            positionMs = 0;
        }
        prepare(source);
    }

    public void prepare(MediaSource source) {
        int loading = ++generation;
        durationMs = TIME_UNSET;
        positionMs = Math.max(0, positionMs);
        setState(STATE_BUFFERING);
        // Unlike ExoPlayer, nothing is decoded or rendered: one read() call on a loader thread
        // yields only the length and video size, and playback never has to buffer again.
        new Thread(() -> {
            try {
                MediaSource.Info info = source.read();
                handler.post(() -> {
                    if (loading == generation) {
                        durationMs = info.durationUs / 1000;
                        positionMs = Math.min(positionMs, durationMs);
                        for (VideoListener listener : videoListeners) {
                            listener.onVideoSizeChanged(info.width, info.height, 0, 1f);
                        }
                        setState(positionMs < durationMs ? STATE_READY : STATE_ENDED);
                    }
                });
            } catch (IOException | RuntimeException e) {
                handler.post(() -> {
                    if (loading == generation) {
                        setState(STATE_IDLE);
                        ExoPlaybackException error = ExoPlaybackException.createForSource(
                                e instanceof IOException ? (IOException) e : new IOException(e));
                        for (EventListener listener : listeners) {
                            listener.onPlayerError(error);
                        }
                    }
                });
            }
        }, "ExoPlayer:Loader").start();
    }

    private boolean running() {
        return playWhenReady && state == STATE_READY;
    }

    /** Fixes the position now, before the play state or the position changes. */
    private void hold() {
        positionMs = getCurrentPosition();
        runningSince = SystemClock.elapsedRealtime();
    }

    /** Sets the end's alarm while it plays. */
    private void schedule() {
        handler.removeCallbacks(end);
        if (running()) {
            // The position simply follows the clock, so the ended state arrives after durationMs -
            // positionMs of wall time, with no renderer reaching the end of the media as in
            // ExoPlayer.
            handler.postDelayed(end, durationMs - positionMs);
        }
    }

    private void setState(int newState) {
        hold();
        state = newState;
        schedule();
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    private void onEnded() {
        positionMs = durationMs;
        setState(STATE_ENDED);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            hold();
            this.playWhenReady = playWhenReady;
            setState(state);
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public void seekTo(long positionMs) {
        hold();
        this.positionMs = Math.max(0, durationMs == TIME_UNSET ? positionMs : Math.min(positionMs, durationMs));
        if (state == STATE_ENDED && this.positionMs < durationMs) {
            setState(STATE_READY);
        } else {
            schedule();
        }
    }

    /** There is one window, the media. */
    public void seekTo(int windowIndex, long positionMs) {
        seekTo(positionMs);
    }

    public int getCurrentWindowIndex() {
        return 0;
    }

    public boolean isCurrentWindowSeekable() {
        return durationMs != TIME_UNSET;
    }

    @Override
    public long getCurrentPosition() {
        long position = positionMs + (running() ? SystemClock.elapsedRealtime() - runningSince : 0);
        return durationMs == TIME_UNSET ? position : Math.min(position, durationMs);
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    /** Nothing is heard: the plain player decodes no sound. */
    public void setVolume(float volume) {
    }

    /**
     * stop is private here, so callers cannot reach it, whereas ExoPlayer offers a public stop();
     * only release uses it.
     */
    private void stop() {
        generation++;
        handler.removeCallbacks(end);
        positionMs = 0;
        if (state != STATE_IDLE) {
            setState(STATE_IDLE);
        }
    }

    @Override
    public void release() {
        stop();
        listeners.clear();
        videoListeners.clear();
    }
}
