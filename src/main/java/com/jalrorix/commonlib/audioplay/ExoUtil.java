package com.jalrorix.commonlib.audioplay;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ClippingMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.jalrorix.commonlib.activity.AbsFunctionActivity;

/**
 * The screen's audio player: plays one address at a time, whole or a part of it, and tells the
 * screen its progress (every 500 ms while it plays) and its state (3 ready, 4 ended; a stop ends
 * what played).
 */
public class ExoUtil {
    private final AbsFunctionActivity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SimpleExoPlayer player;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                activity.playUpdate(player.getCurrentPosition(), player.getBufferedPosition(), player.getDuration());
            }
            handler.postDelayed(this, 500);
        }
    };

    public ExoUtil(AbsFunctionActivity activity) {
        this.activity = activity;
        player = ExoPlayerFactory.newSimpleInstance(activity);
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                if (playbackState == Player.STATE_READY || playbackState == Player.STATE_ENDED) {
                    activity.playStateChange(playWhenReady, playbackState);
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                activity.playError(error);
            }
        });
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    public void play(Uri uri) {
        play(uri, 0, 0);
    }

    /**
     * Plays from begin to end (ms); an end of 0 plays to the end.
     */
    public void play(Uri uri, long begin, long end) {
        handler.removeCallbacks(ticker);
        player.stop();
        MediaSource source = new ExtractorMediaSource.Factory(new DefaultDataSourceFactory(activity, "jalrorix"))
                .createMediaSource(uri);
        if (begin > 0 || end > 0) {
            source = new ClippingMediaSource(source, begin * 1000, end > 0 ? end * 1000 : Long.MAX_VALUE);
        }
        player.prepare(source);
        player.setPlayWhenReady(true);
        handler.post(ticker);
    }

    public boolean isPlaying() {
        return player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY;
    }

    public void seekTo(long position) {
        player.seekTo(position);
    }

    public void setPlayWhenReady(boolean play) {
        player.setPlayWhenReady(play);
    }

    public void stop() {
        handler.removeCallbacks(ticker);
        int state = player.getPlaybackState();
        player.stop();
        if (state == Player.STATE_READY) {
            activity.playStateChange(false, Player.STATE_ENDED);
        }
    }

    public void release() {
        handler.removeCallbacks(ticker);
        player.release();
    }
}
