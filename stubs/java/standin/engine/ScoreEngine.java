/*
 * Stand-in for the oral scoring engine, an outside service that the maker's app reaches through
 * AbsFunctionActivity (initEngineNoUI, startEngine, stopEngine, cancelEngine). A plain one: init
 * takes any eval type; start records the microphone (16 kHz mono) and reports its volume every
 * 100 ms; stop scores what was recorded against the text and hands over the result with the
 * recording (a WAV file); cancel drops it (and says so), release drops it silently. Its listener is called on the engine's thread.
 *
 * The score: the recording in 20 ms frames, a frame is voice when loud enough; integrity is the
 * voice against the time the text takes to read (0.4 s a word, 0.3 s a Chinese character),
 * fluency the voice's share of the recording, overall 70/30 of the two (0 to 100 each).
 */
package standin.engine;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ScoreEngine {
    public interface Listener {
        void onInit(boolean success, int errCode, String errInfo);

        void onVolume(int volume);

        void onResult(JsonObject result, File audio);

        void onError(int errCode, String errInfo);

        void onCanceled();
    }

    private static final int RATE = 16000;
    private static final int FRAME = RATE / 50;
    private static final double VOICE_RMS = 500;

    private final File dir;
    private final Listener listener;
    private boolean ready;
    private volatile boolean recording;
    private volatile boolean canceled;
    private volatile boolean released;

    public ScoreEngine(Context context, Listener listener) {
        this.dir = new File(context.getCacheDir(), "aiengine");
        this.listener = listener;
    }

    public void init(String evalType, String engineType, String userId) {
        ready = evalType != null && !evalType.isEmpty();
        listener.onInit(ready, ready ? 0 : 60001, ready ? "" : "没有评测类型");
    }

    public void start(String evalType, String content) {
        if (!ready || evalType == null) {
            listener.onError(60002, "评测引擎未初始化");
            return;
        }
        if (recording) {
            return;
        }
        recording = true;
        canceled = false;
        new Thread(() -> record(evalType, content == null ? "" : content), "ScoreEngine").start();
    }

    public void stop() {
        recording = false;
    }

    public void cancel() {
        canceled = true;
        if (!recording) {
            listener.onCanceled();
        }
        recording = false;
    }

    /** Ends the engine without a word: a recording under way is dropped. */
    public void release() {
        released = true;
        recording = false;
    }

    private void record(String evalType, String content) {
        int size = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), RATE / 5);
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, size);
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            recording = false;
            listener.onError(60003, "录音机无法打开");
            return;
        }
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        short[] buffer = new short[RATE / 10];
        record.startRecording();
        while (recording) {
            int n = record.read(buffer, 0, buffer.length);
            if (n > 0) {
                for (int i = 0; i < n; i++) {
                    pcm.write(buffer[i]);
                    pcm.write(buffer[i] >> 8);
                }
                double rms = rms(buffer, 0, n);
                listener.onVolume(rms <= 1 ? 0 : (int) Math.min(100, 20 * Math.log10(rms) * 100 / 90.3));
            }
        }
        record.stop();
        record.release();
        if (released) {
            return;
        }
        if (canceled) {
            listener.onCanceled();
            return;
        }
        byte[] bytes = pcm.toByteArray();
        short[] samples = new short[bytes.length / 2];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) ((bytes[2 * i] & 0xff) | bytes[2 * i + 1] << 8);
        }
        try {
            listener.onResult(score(evalType, content, samples), wav(bytes));
        } catch (IOException e) {
            listener.onError(60004, "录音无法保存: " + e.getMessage());
        }
    }

    private static double rms(short[] samples, int from, int count) {
        double sum = 0;
        for (int i = from; i < from + count; i++) {
            sum += (double) samples[i] * samples[i];
        }
        return count == 0 ? 0 : Math.sqrt(sum / count);
    }

    private static JsonObject score(String evalType, String content, short[] samples) {
        int voiceFrames = 0;
        for (int at = 0; at + FRAME <= samples.length; at += FRAME) {
            if (rms(samples, at, FRAME) >= VOICE_RMS) {
                voiceFrames++;
            }
        }
        double voice = voiceFrames * (double) FRAME / RATE;
        double total = (double) samples.length / RATE;
        boolean chinese = evalType.endsWith("_cn");
        int units = 0;
        if (chinese) {
            for (char c : content.toCharArray()) {
                units += Character.isLetter(c) ? 1 : 0;
            }
        } else {
            units = content.trim().isEmpty() ? 0 : content.trim().split("[^\\p{L}']+").length;
        }
        double expected = units * (chinese ? 0.3 : 0.4);
        int integrity = expected == 0 ? 0 : (int) Math.round(100 * Math.min(1, voice / expected));
        int fluency = total == 0 ? 0 : (int) Math.round(100 * voice / total);
        JsonObject result = new JsonObject();
        result.addProperty("overall", Math.round(0.7 * integrity + 0.3 * fluency));
        result.addProperty("integrity", integrity);
        result.addProperty("fluency", fluency);
        result.addProperty("duration", Math.round(total * 100) / 100.0);
        result.addProperty("units", units);
        return result;
    }

    private File wav(byte[] pcm) throws IOException {
        dir.mkdirs();
        File file = new File(dir, System.currentTimeMillis() + ".wav");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + pcm.length));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(RATE));
            out.writeInt(Integer.reverseBytes(RATE * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(pcm.length));
            out.write(pcm);
        }
        return file;
    }
}
