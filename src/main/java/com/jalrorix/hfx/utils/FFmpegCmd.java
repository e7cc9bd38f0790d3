/*
 * Builds ffmpeg argument arrays for padding-and-transcoding, lossless cutting, muxing one file's
 * video with another's audio, extracting raw PCM and encoding WAV, then runs each array through
 * FfmpegUtil on a background task. Every public method first stores its callback in the shared
 * callBack field and then starts an FFCmdTask. The task reads that field when progress or the
 * result arrives, so a later call on the same instance redirects reports from any task still
 * running.
 */
package com.jalrorix.hfx.utils;

import android.util.Log;

import com.jalrorix.ffmpeg.FfmpegUtil;
import com.jalrorix.util.WeakAsyncTask;

import java.util.Arrays;
import java.util.concurrent.Executors;

public class FFmpegCmd {
    public static final String TAG = "FFmpegCmd";
    private FFmpegCallBack callBack;

    public static final int outWidth = 640;
    public static final int outHeight = 360;
    public static final String PRESET = "ultrafast";
    public static final String VIDEO_TYPE = "libx264";
    public static final String AUDIO_TYPE = "libfdk_aac";

    public void transcode(String source, String target, int crf, int videoW, int videoH, FFmpegCallBack callBack) {
        this.callBack = callBack;
        String padStr;
        // Picks padding from the source aspect ratio: 1000x400 gives 2.5 > 1.78, so height becomes
        // iw*9/16 and the frame is centred vertically, while 1920x1080 is not greater and pads
        // width to ih*16/9. Because the division is float, a zero height with a positive width
        // gives Infinity and takes the top/bottom branch.
        if ((float)videoW / videoH > 16f / 9) {
            // 需要上下填充
            padStr = "pad=iw:iw*9/16:(ow-iw)/2:(oh-ih)/2";
        } else {
            // 需要左右填充
            padStr = "pad=ih*16/9:ih:(ow-iw)/2:(oh-ih)/2";
        }
        String[] cmds = new String[]{"ffmpeg", "-y", "-i", source, "-vcodec", VIDEO_TYPE, "-acodec", AUDIO_TYPE, "-crf", crf + "", "-vf", padStr,
                "-preset", PRESET, "-f", "mp4", "-s", outWidth + "*" + outHeight, target};
        // Each call creates its own cached thread pool to run the task.
        new FFCmdTask(this).executeOnExecutor(Executors.newCachedThreadPool(), cmds);
    }

    public void cutVideo(double start_sec, double end_sec, String source, String target, FFmpegCallBack callBack) {
        this.callBack = callBack;
        // Both times are divided by 1000, so 2000 and 5000 give -ss 2.0 and -t 3.0. Placing -ss
        // before -i seeks the input, and both streams are copied without re-encoding.
        String[] cmds = new String[]{"ffmpeg", "-ss", start_sec / 1000 + "", "-y", "-i", source, "-vcodec", "copy", "-acodec", "copy", "-t", (end_sec - start_sec) / 1000 + "", target};
        new FFCmdTask(this).execute(cmds);
    }

    public void composeVideo(String videoflie, String audiofile, String outfile, FFmpegCallBack callBack) {
        this.callBack = callBack;
        // Takes the first video stream of the first input and the first audio stream of the
        // second. Unlike composeVideo2 there is no -y flag.
        String[] cmds = new String[]{"ffmpeg", "-i", videoflie, "-i", audiofile, "-c", "copy", "-map", "0:v:0",
                "-map", "1:a:0", "-f", "mp4", outfile};
        new FFCmdTask(this).executeOnExecutor(Executors.newCachedThreadPool(), cmds);
    }

    public void composeVideo2(String videoflie, String audiofile, String outfile, FFmpegCallBack callBack) {
        this.callBack = callBack;
        String[] cmds = new String[]{"ffmpeg", "-y", "-i", videoflie, "-i", audiofile,
                "-map", "0:v:0", "-map", "1:a:0", "-vcodec", "copy", "-acodec", "copy", "-f", "mp4", outfile};
        new FFCmdTask(this).executeOnExecutor(Executors.newCachedThreadPool(), cmds);
    }

    public void video2Pcm(String videoflie, String outfile, int sampleRate, boolean bigEndian, FFmpegCallBack callBack) {
        this.callBack = callBack;
        // Writes headerless mono signed 16-bit samples at sampleRate, with byte order chosen by
        // bigEndian.
        String[] cmds = new String[]{"ffmpeg", "-y", "-i", videoflie, "-f", bigEndian ? "s16be" : "s16le", "-ar", sampleRate + "", "-ac", "1", outfile};
        new FFCmdTask(this).executeOnExecutor(Executors.newCachedThreadPool(), cmds);

    }

    public void wav2Audio(String wavfile, String audiofile, FFmpegCallBack callBack) {
        this.callBack = callBack;
        String[] cmds = new String[]{"ffmpeg", "-i", wavfile, "-acodec", AUDIO_TYPE, audiofile};
        new FFCmdTask(this).executeOnExecutor(Executors.newCachedThreadPool(), cmds);
    }

    /**
     * The FFmpegCmd given to the constructor is passed as the first argument to each overridden
     * callback.
     */
    private static class FFCmdTask extends WeakAsyncTask<String, Integer, Integer, FFmpegCmd> {

        FFCmdTask(FFmpegCmd fFmpegCmd) {
            super(fFmpegCmd);
        }

        @Override
        protected Integer doInBackground(FFmpegCmd fFmpegCmd, String... strings) {
            FfmpegUtil ffmpegUtil = new FfmpegUtil();
            ffmpegUtil.setDebug(true);
            ffmpegUtil.setCallback(new FfmpegUtil.ProgressCallback() {
                @Override
                public void onProgress(int progress) {
                    // Progress values from the worker thread reach onProgressUpdate through
                    // publishProgress.
                    publishProgress(progress);
                }
            });
            Log.w(TAG, "ffmpeg cmd: " + Arrays.toString(strings));
            return ffmpegUtil.ffmpegRun(strings);
        }

        @Override
        protected void onProgressUpdate(FFmpegCmd fFmpegCmd, Integer... values) {
            int percent = values[0];
            if (fFmpegCmd.callBack != null) {
                fFmpegCmd.callBack.onProgress(percent);
            }
        }

        @Override
        protected void onPostExecute(FFmpegCmd fFmpegCmd, Integer ret) {
            // Only a return code of 0 counts as success. Any other value calls onFailure.
            if (ret == 0) {
                if (fFmpegCmd.callBack != null) {
                    fFmpegCmd.callBack.onSuccess();
                }
            } else {
                if (fFmpegCmd.callBack != null) {
                    fFmpegCmd.callBack.onFailure();
                }
            }
        }
    }
}
