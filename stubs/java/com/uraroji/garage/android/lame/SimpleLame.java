/*
 * Stand-in for SimpleLame, the maker's wrapper of the native LAME MP3 encoder (not served): the
 * encoding is done by jump3r, a Java port of LAME. One encoder at a time, as with the native one:
 * init, then encode (16-bit PCM samples) and flush, or convert (a WAV or raw 16-bit PCM file at
 * the init's rate, to an MP3 file), then close.
 */
package com.uraroji.garage.android.lame;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;

public class SimpleLame {
    public interface Callback {
        /** The bytes of the input read so far. */
        void onProgress(int progress);
    }

    private static LameEncoder encoder;
    private static int channels;

    public static void init(int inSampleRate, int outChannel, int outSampleRate, int outBitrate, int quality) {
        close();
        channels = outChannel;
        encoder = new LameEncoder(new AudioFormat(inSampleRate, 16, outChannel, true, false), outBitrate,
                outChannel == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO, quality, false);
    }

    /** Encodes the samples (bufferRight is read in stereo only) into mp3buf; the bytes written. */
    public static int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf) {
        byte[] pcm = new byte[samples * channels * 2];
        for (int i = 0, at = 0; i < samples; i++) {
            for (int c = 0; c < channels; c++) {
                short s = c == 0 ? bufferLeft[i] : bufferRight[i];
                pcm[at++] = (byte) s;
                pcm[at++] = (byte) (s >> 8);
            }
        }
        return encodeBytes(pcm, pcm.length, mp3buf);
    }

    private static int encodeBytes(byte[] pcm, int length, byte[] mp3buf) {
        byte[] part = new byte[encoder.getMP3BufferSize()];
        int written = 0;
        for (int at = 0; at < length; at += encoder.getPCMBufferSize()) {
            int n = encoder.encodeBuffer(pcm, at, Math.min(encoder.getPCMBufferSize(), length - at), part);
            System.arraycopy(part, 0, mp3buf, written, n);
            written += n;
        }
        return written;
    }

    /** Writes what the encoder still holds into mp3buf; the bytes written. */
    public static int flush(byte[] mp3buf) {
        return encoder.encodeFinish(mp3buf);
    }

    public static void convert(String from, String to, Callback callback) throws IOException {
        byte[] pcm = new byte[encoder.getPCMBufferSize()];
        byte[] mp3 = new byte[pcm.length * 2 + encoder.getMP3BufferSize()];
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(from)));
             OutputStream out = new FileOutputStream(to)) {
            int done = skipWavHeader(in);
            int n;
            while ((n = in.read(pcm)) > 0) {
                if ((n & 1) != 0 && in.read(pcm, n, 1) == 1) {
                    n++;
                }
                out.write(mp3, 0, encodeBytes(pcm, n & ~1, mp3));
                done += n;
                callback.onProgress(done);
            }
            out.write(mp3, 0, flush(mp3));
        }
    }

    /** Reads past a WAV file's header up to its samples; the bytes read (0 for raw PCM). */
    private static int skipWavHeader(DataInputStream in) throws IOException {
        in.mark(12);
        byte[] riff = new byte[12];
        if (in.read(riff) != 12 || !new String(riff, 0, 4, "ISO-8859-1").equals("RIFF")) {
            in.reset();
            return 0;
        }
        int read = 12;
        while (true) {
            byte[] id = new byte[4];
            in.readFully(id);
            int size = Integer.reverseBytes(in.readInt());
            read += 8;
            if (new String(id, "ISO-8859-1").equals("data")) {
                return read;
            }
            in.skipBytes(size + (size & 1));
            read += size + (size & 1);
        }
    }

    public static void close() {
        if (encoder != null) {
            encoder.close();
            encoder = null;
        }
    }
}
