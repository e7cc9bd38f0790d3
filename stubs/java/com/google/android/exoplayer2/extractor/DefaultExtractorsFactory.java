/*
 * Stand-in for ExoPlayer 2's DefaultExtractorsFactory (not served by the registry): reads an MP4
 * container's header for the media's length (mvhd) and its picture size (the video track's tkhd).
 */
package com.google.android.exoplayer2.extractor;

import java.io.IOException;
import java.nio.ByteBuffer;

public class DefaultExtractorsFactory {

    /** {length in ms, width, height} of an MP4 file. */
    public long[] extract(byte[] data) throws IOException {
        long[] found = new long[]{-1, 0, 0};
        walk(ByteBuffer.wrap(data), 0, data.length, found);
        if (found[0] < 0) {
            throw new IOException("不支持的媒体格式");
        }
        return found;
    }

    private static void walk(ByteBuffer buffer, int start, int end, long[] found) {
        int at = start;
        while (at + 8 <= end) {
            long size = buffer.getInt(at) & 0xFFFFFFFFL;
            String type = new String(new byte[]{buffer.get(at + 4), buffer.get(at + 5), buffer.get(at + 6), buffer.get(at + 7)});
            if (size < 8 || at + size > end) {
                return;
            }
            if (type.equals("moov") || type.equals("trak")) {
                walk(buffer, at + 8, (int) (at + size), found);
            } else if (type.equals("mvhd")) {
                boolean wide = buffer.get(at + 8) == 1;
                int scale = buffer.getInt(at + (wide ? 28 : 20));
                long duration = wide ? buffer.getLong(at + 32) : buffer.getInt(at + 24) & 0xFFFFFFFFL;
                found[0] = scale > 0 ? duration * 1000 / scale : 0;
            } else if (type.equals("tkhd") && found[1] == 0) {
                found[1] = buffer.getInt((int) (at + size - 8)) >>> 16;
                found[2] = buffer.getInt((int) (at + size - 4)) >>> 16;
            }
            at += size;
        }
    }
}
