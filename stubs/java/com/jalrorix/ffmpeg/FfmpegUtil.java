/*
 * Stand-in for FfmpegUtil, the maker's JNI wrapper of the ffmpeg library (a native codec, not
 * served): ffmpegRun runs Debian's ffmpeg program with the same arguments and returns its exit
 * code, reporting as progress the milliseconds of media done (the "time=" of its status lines).
 * Debian's ffmpeg lacks the libfdk_aac encoder; that name is mapped to ffmpeg's own aac.
 */
package com.jalrorix.ffmpeg;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FfmpegUtil {
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+)\\.(\\d+)");

    public interface ProgressCallback {
        void onProgress(int progress);
    }

    private boolean debug;
    private ProgressCallback callback;

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setCallback(ProgressCallback callback) {
        this.callback = callback;
    }

    /** cmds[0] is the program's name, "ffmpeg", as in a C main's argv. */
    public int ffmpegRun(String[] cmds) {
        List<String> args = new ArrayList<>();
        args.add("ffmpeg");
        for (int i = 1; i < cmds.length; i++) {
            args.add("libfdk_aac".equals(cmds[i]) ? "aac" : cmds[i]);
        }
        try {
            Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
            process.getOutputStream().close();
            InputStream in = process.getInputStream();
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = in.read()) != -1) {
                if (c != '\r' && c != '\n') {
                    line.append((char) c);
                    continue;
                }
                Matcher time = TIME.matcher(line);
                if (time.find() && callback != null) {
                    callback.onProgress((Integer.parseInt(time.group(1)) * 3600 + Integer.parseInt(time.group(2)) * 60
                            + Integer.parseInt(time.group(3))) * 1000 + Integer.parseInt((time.group(4) + "00").substring(0, 3)));
                }
                if (debug && line.length() > 0) {
                    System.out.println("ffmpeg: " + line);
                }
                line.setLength(0);
            }
            return process.waitFor();
        } catch (IOException e) {
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }
}
