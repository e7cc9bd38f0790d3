package com.valletix.student;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The pad's microphone for a recorder: when it stops, its file holds what it heard, one byte a
 * millisecond it ran (at least one).
 */
@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {
    private long started;

    @Implementation
    @Override
    protected void start() {
        super.start();
        started = SystemClock.elapsedRealtime();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(new byte[(int) Math.max(1, SystemClock.elapsedRealtime() - started)]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
