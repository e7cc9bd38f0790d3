package com.valletix.student;

import android.media.AudioRecord;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;

/**
 * The pad's microphone for a recorder (16 kHz mono): from its first read it hears silence by the
 * pad's clock; a read gives what came since the last one (when nothing came, a moment later).
 */
public final class Microphone {
    /** The last recorder, its first read (ms) and the samples it was given. */
    private static volatile AudioRecord last;
    private static volatile long started;
    private static volatile long given;

    private Microphone() {
    }

    public static void on() {
        last = null;
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                if (last != record) {
                    last = record;
                    started = SystemClock.elapsedRealtime();
                    given = 0;
                }
                int n = (int) Math.min(size, (SystemClock.elapsedRealtime() - started) * 16 - given);
                if (n <= 0) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    return 0;
                }
                Arrays.fill(data, offset, offset + n, (short) 0);
                given += n;
                return n;
            }
        });
    }

    /** Waits (the pad's clock standing) until the recorder has read all the clock has brought. */
    public static void caughtUp() throws InterruptedException {
        for (int i = 0; last != null && given < (SystemClock.elapsedRealtime() - started) * 16; i++) {
            if (i == 1000) {
                throw new AssertionError("the recorder reads nothing");
            }
            Thread.sleep(10);
        }
    }
}
