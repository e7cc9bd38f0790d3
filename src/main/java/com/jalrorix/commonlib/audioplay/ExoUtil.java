/*
 * Wraps one MediaPlayer: play resets it and prepares the new source asynchronously. The prepared
 * listener then seeks to the clip start, starts if wanted and begins the ticker on the main
 * thread. The prepared flag keeps seeks, starts and pauses away from a player that is not ready.
 * release ends the player for good.
 */
package com.jalrorix.commonlib.audioplay;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.jalrorix.commonlib.activity.AbsFunctionActivity;

import java.io.IOException;

/**
 * The screen's audio player: plays one address at a time, whole or a clip of it, and tells the
 * screen its progress (every 500 ms) and its state (3 ready, 4 ended).
 */
public class ExoUtil {
    private final AbsFunctionActivity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MediaPlayer player = new MediaPlayer();
    private long clipBegin;
    private long clipEnd;
    private boolean playWhenReady;
    private boolean prepared;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (prepared && player.isPlaying()) {
                long position = player.getCurrentPosition();
                activity.playUpdate(position, player.getDuration(), player.getDuration());
                // Example: play(uri, 2000, 5000) seeks to 2000 ms; at the first tick reading 5000
                // or more the clip pauses and is reported ended, possibly up to one 500 ms tick
                // late. Returning here skips the repost, so ticking stops until the next
                // preparation.
                if (clipEnd > 0 && position >= clipEnd) {
                    player.pause();
                    activity.playStateChange(false, Player.STATE_ENDED);
                    return;
                }
            }
            handler.postDelayed(this, 500);
        }
    };

    public ExoUtil(AbsFunctionActivity activity) {
        this.activity = activity;
        player.setOnPreparedListener(mp -> {
            prepared = true;
            if (clipBegin > 0) {
                mp.seekTo((int) clipBegin);
            }
            // A setPlayWhenReady(false) made while preparing is honoured here.
            if (playWhenReady) {
                mp.start();
            }
            activity.playStateChange(playWhenReady, Player.STATE_READY);
            handler.post(ticker);
        });
        player.setOnCompletionListener(mp -> activity.playStateChange(false, Player.STATE_ENDED));
        player.setOnErrorListener((mp, what, extra) -> {
            activity.playError(ExoPlaybackException.createForSource(new IOException("播放出错 " + what + "/" + extra)));
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        });
    }

    public MediaPlayer getPlayer() {
        return player;
    }

    public void play(Uri uri) {
        play(uri, 0, 0);
    }

    /**
     * Plays from begin to end (ms); an end of 0 plays to the end.
     */
    public void play(Uri uri, long begin, long end) {
        // reset returns the player to its idle state, where setDataSource may be called again, and
        // the old ticker is removed first.
        stop();
        clipBegin = begin;
        clipEnd = end;
        playWhenReady = true;
        try {
            player.setDataSource(activity, uri);
            player.prepareAsync();
        } catch (IOException | IllegalStateException e) {
            activity.playError(ExoPlaybackException.createForSource(new IOException(e)));
        }
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public void seekTo(long position) {
        if (prepared) {
            player.seekTo((int) position);
        }
    }

    public void setPlayWhenReady(boolean play) {
        playWhenReady = play;
        // Before preparation the wish is only stored; the prepared listener applies it.
        if (!prepared) {
            return;
        }
        if (play) {
            player.start();
        } else if (player.isPlaying()) {
            player.pause();
        }
        activity.playStateChange(play, Player.STATE_READY);
    }

    public void stop() {
        handler.removeCallbacks(ticker);
        prepared = false;
        player.reset();
    }

    public void release() {
        handler.removeCallbacks(ticker);
        player.release();
    }
}
