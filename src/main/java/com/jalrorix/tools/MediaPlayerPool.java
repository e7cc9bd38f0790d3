/*
 * Keeps one MediaPlayer per path in a map: play replaces any player already there for that path,
 * stop and setVolume act on it by path, and release frees all of them, so the pool's owner must
 * call release when done.
 */
package com.jalrorix.tools;

import android.media.MediaPlayer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Background music: one player a file, played a number of times more (-1: without end).
 */
public class MediaPlayerPool {
    private final Map<String, MediaPlayer> players = new HashMap<>();

    public void play(String path, int loop, float volume) {
        stop(path);
        MediaPlayer player = new MediaPlayer();
        // Counter in an array so the completion listener can decrement it; with loop 2 the file
        // plays, restarts with 1 left, restarts with 0 left, then stops, three plays in all.
        int[] left = {loop};
        try {
            player.setDataSource(path);
            // A negative loop hands looping to the player itself, which then never reaches the
            // completion listener.
            player.setLooping(loop < 0);
            player.setVolume(volume, volume);
            player.setOnCompletionListener(mp -> {
                if (left[0]-- > 0) {
                    mp.start();
                }
            });
            player.setOnPreparedListener(MediaPlayer::start);
            player.prepareAsync();
            players.put(path, player);
        } catch (IOException | IllegalStateException e) {
            LoggerUtil.e(e, "背景音乐无法播放 " + path);
            player.release();
        }
    }

    public void stop(String path) {
        MediaPlayer player = players.remove(path);
        if (player != null) {
            player.release();
        }
    }

    public void setVolume(String path, float volume) {
        MediaPlayer player = players.get(path);
        if (player != null) {
            player.setVolume(volume, volume);
        }
    }

    public void release() {
        for (MediaPlayer player : players.values()) {
            player.release();
        }
        players.clear();
    }
}
