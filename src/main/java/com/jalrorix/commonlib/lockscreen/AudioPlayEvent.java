package com.jalrorix.commonlib.lockscreen;

import android.graphics.Bitmap;

/**
 * A step of the audio player shown on the notification and the lock screen: an operation code
 * and its source, with the state that goes with it.
 */
public class AudioPlayEvent {
    private final int operation;
    private final int src;
    public String audioName;
    public Bitmap bitmapCover;
    public boolean isPlaying;
    public String currentTime;
    public String totalTime;
    public int progress;

    public AudioPlayEvent(int operation, int src) {
        this.operation = operation;
        this.src = src;
    }

    public int getOperation() {
        return operation;
    }
}
