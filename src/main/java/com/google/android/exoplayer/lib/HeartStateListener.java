package com.google.android.exoplayer.lib;

/**
 * Told the heart state a video has reached (1 to 3).
 */
public interface HeartStateListener {
    void onHeartState(int state);
}
