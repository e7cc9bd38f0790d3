/*
 * Stand-in for ExoPlayer 2's ExtractorMediaSource (exoplayer-core, not served by the registry):
 * the media of an address, read by its data source. Its extractors only read the container's
 * length (and a video's size): MP4 (mvhd, tkhd), MP3 (Layer III frames) and WAV (RIFF).
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class ExtractorMediaSource implements MediaSource {
    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(uri, dataSourceFactory);
        }
    }

    private static final int[][] MP3_KBPS = {
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
    private static final int[][] MP3_RATES = {{44100, 48000, 32000}, {22050, 24000, 16000}, {11025, 12000, 8000}};

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, DefaultExtractorsFactory extractorsFactory,
                                Handler eventHandler, Object eventListener) {
        // The extractors factory, event handler and listener are dropped; the library would report
        // load events to that listener.
        this(uri, dataSourceFactory);
    }

    private ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public Info read() throws IOException {
        // Unlike the library, which streams and decodes samples, this buffers the whole media in
        // memory and keeps only its length and video size.
        DataSource source = dataSourceFactory.createDataSource();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            source.open(new DataSpec(uri));
            byte[] buffer = new byte[16384];
            int n;
            while ((n = source.read(buffer, 0, buffer.length)) != -1) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            source.close();
        }
        Info info = extract(ByteBuffer.wrap(bytes.toByteArray()));
        // Media without a length is rejected here, while the library can play media whose duration
        // is unknown.
        if (info.durationUs <= 0) {
            throw new IOException("媒体文件没有时长: " + uri);
        }
        return info;
    }

    private static String tag(ByteBuffer b, int at) {
        return at + 4 <= b.limit() ? new String(b.array(), at, 4, StandardCharsets.ISO_8859_1) : "";
    }

    private static Info extract(ByteBuffer b) {
        Info info = new Info();
        if (tag(b, 4).equals("ftyp")) {
            mp4(b, 0, b.limit(), info);
        } else if (tag(b, 0).equals("RIFF") && tag(b, 8).equals("WAVE")) {
            wav(b.order(ByteOrder.LITTLE_ENDIAN), info);
        } else {
            // Every other container is parsed as MP3 here, while the library's default extractors
            // also cover formats such as Matroska, Ogg and ADTS.
            mp3(b, info);
        }
        return info;
    }

    private static void mp4(ByteBuffer b, int from, int to, Info info) {
        for (int at = from; at + 8 <= to; ) {
            long size = b.getInt(at) & 0xffffffffL;
            String type = tag(b, at + 4);
            int header = 8;
            if (size == 1 && at + 16 <= to) {
                size = b.getLong(at + 8);
                header = 16;
            } else if (size == 0) {
                size = to - at;
            }
            if (size < header || at + size > to) {
                return;
            }
            int body = at + header;
            if (type.equals("moov") || type.equals("trak")) {
                mp4(b, body, (int) (at + size), info);
            } else if (type.equals("mvhd")) {
                boolean v1 = b.get(body) == 1;
                long scale = b.getInt(body + (v1 ? 20 : 12)) & 0xffffffffL;
                long length = v1 ? b.getLong(body + 24) : b.getInt(body + 16) & 0xffffffffL;
                info.durationUs = scale == 0 ? 0 : length * 1_000_000 / scale;
            } else if (type.equals("tkhd") && info.width == 0) {
                info.width = b.getInt((int) (at + size - 8)) >>> 16;
                info.height = b.getInt((int) (at + size - 4)) >>> 16;
            }
            at += size;
        }
    }

    private static void wav(ByteBuffer b, Info info) {
        long byteRate = 0;
        for (int at = 12; at + 8 <= b.limit(); ) {
            String id = tag(b, at);
            long size = b.getInt(at + 4) & 0xffffffffL;
            if (id.equals("fmt ")) {
                byteRate = b.getInt(at + 16) & 0xffffffffL;
            } else if (id.equals("data") && byteRate > 0) {
                info.durationUs = Math.min(size, b.limit() - at - 8) * 1_000_000 / byteRate;
                return;
            }
            at += 8 + size + (size & 1);
        }
    }

    /** Adds up the Layer III frames after an ID3v2 tag; a Xing/Info frame holds no audio. */
    private static void mp3(ByteBuffer b, Info info) {
        int at = 0;
        if (b.limit() >= 10 && tag(b, 0).startsWith("ID3")) {
            at = 10 + ((b.get(6) & 0x7f) << 21 | (b.get(7) & 0x7f) << 14 | (b.get(8) & 0x7f) << 7 | (b.get(9) & 0x7f));
        }
        double seconds = 0;
        boolean first = true;
        while (at + 4 <= b.limit()) {
            int h = b.getInt(at);
            int version = (h >>> 19) & 3;
            int bitrate = (h >>> 12) & 15;
            int rate = (h >>> 10) & 3;
            if ((h >>> 21) != 0x7ff || version == 1 || ((h >>> 17) & 3) != 1 || bitrate == 0 || bitrate == 15 || rate == 3) {
                if (first) {
                    at++;
                    continue;
                }
                break;
            }
            boolean mpeg1 = version == 3;
            int sampleRate = MP3_RATES[mpeg1 ? 0 : version == 2 ? 1 : 2][rate];
            int samples = mpeg1 ? 1152 : 576;
            int length = samples / 8 * MP3_KBPS[mpeg1 ? 0 : 1][bitrate] * 1000 / sampleRate + ((h >>> 9) & 1);
            String xing = new String(b.array(), at, Math.min(length, b.limit() - at), StandardCharsets.ISO_8859_1);
            if (!(first && (xing.contains("Xing") || xing.contains("Info")))) {
                seconds += (double) samples / sampleRate;
            }
            first = false;
            at += length;
        }
        info.durationUs = (long) (seconds * 1_000_000);
    }
}
