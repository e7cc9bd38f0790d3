package com.valletix.student.ui.web;

import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalrorix.commonlib.fragment.AbsWebViewFragment;
import com.valletix.student.Pad;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A page of the app as its script sees it, and the pad's speaker and microphone: what the
 * Android media player is given has the length its container tells; the microphone hears a tone
 * for a while, then silence, then nothing more.
 */
final class PageMedia {
    private PageMedia() {
    }

    /** Calls the page's bridge as its script does; the answer at once. */
    static String call(AbsWebViewFragment fragment, String json) {
        Object bridge = shadowOf(BaseWebViewActivityTest.webView(fragment)).getJavascriptInterface("jalrorix");
        String answer = ((AbsWebViewFragment.Bridge) bridge).postMessage(json);
        Pad.waitUntil("the main thread", () -> true);
        return answer;
    }

    /** The app's last message into the page, or null. */
    static JsonObject lastAnswer(AbsWebViewFragment fragment) {
        String script = shadowOf(BaseWebViewActivityTest.webView(fragment)).getLastEvaluatedJavascript();
        return script == null ? null
                : new JsonParser().parse(script.replaceFirst("^onAppMessage\\((.*)\\)$", "$1")).getAsJsonObject();
    }

    /** Waits for the page's answer to a command, the one with that field's value if given. */
    static JsonObject waitForAnswer(AbsWebViewFragment fragment, String command, String field, String value) {
        Pad.waitUntil("the answer " + command + " " + value, () -> {
            JsonObject answer = lastAnswer(fragment);
            return answer != null && command.equals(answer.get("command").getAsString())
                    && (field == null || value.equals(answer.get(field).getAsString()));
        });
        return lastAnswer(fragment);
    }

    /** Taps the text the screen shows, as a user. */
    static void tap(android.app.Activity activity, String text) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        // Only play lets the pad's clock run, so a tap takes no time on a slow machine either.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the pad's clock run. */
    static void play(double seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    static void speaker() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String path = ReflectionHelpers.getField(source, "dataSource");
            try {
                long us = new ExtractorMediaSource.Factory(new DefaultDataSourceFactory(RuntimeEnvironment.getApplication(), "pad"))
                        .createMediaSource(Uri.parse(path)).read().durationUs;
                return new ShadowMediaPlayer.MediaInfo((int) (us / 1000), 0);
            } catch (IOException e) {
                // What it can't read fails as it starts.
                ShadowMediaPlayer.MediaInfo none = new ShadowMediaPlayer.MediaInfo(1000, 0);
                none.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                return none;
            }
        });
    }

    static void microphone(double toneSeconds, double silenceSeconds) {
        // Robolectric asks for the source at each read: one source per recorder.
        Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> sources = new ConcurrentHashMap<>();
        ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record, r -> new ShadowAudioRecord.AudioRecordSource() {
            private final int tone = (int) (toneSeconds * 16000);
            private final int all = tone + (int) (silenceSeconds * 16000);
            private int at;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                if (at >= all) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    return 0;
                }
                int n = Math.min(size, all - at);
                for (int i = 0; i < n; i++, at++) {
                    data[offset + i] = at < tone ? (short) (6000 * Math.sin(2 * Math.PI * 300 * at / 16000)) : 0;
                }
                return n;
            }
        }));
    }
}
