/*
 * Stand-in for SimpleLame, the maker's LAME MP3 encoder wrapper (a native codec, not served):
 * there is no encoder here, so convert copies the input's bytes to the output as they are,
 * reporting the bytes done.
 */
package com.uraroji.garage.android.lame;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SimpleLame {
    public interface Callback {
        void onProgress(int progress);
    }

    public static void init(int inSampleRate, int outChannel, int outSampleRate, int outBitrate, int quality) {
    }

    public static void convert(String from, String to, Callback callback) throws IOException {
        byte[] buffer = new byte[8192];
        int done = 0;
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                callback.onProgress(done);
            }
        }
    }

    public static void close() {
    }
}
