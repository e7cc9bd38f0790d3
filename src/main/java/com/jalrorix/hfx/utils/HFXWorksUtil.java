package com.jalrorix.hfx.utils;

import android.content.Context;

import java.io.File;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

/**
 * Hands in works: zips a work's folder or takes its audio, uploads it to the object store and
 * tells the server; transcodes a video and uploads it to the video store. None of these services
 * is reached from this app yet, so each job ends at once with its error.
 */
public class HFXWorksUtil {
    private static final String UNAVAILABLE = "作品上传服务暂不可用";

    public interface ZipAndOssCallback {
        void onError(String msg);

        void onLoginError();

        void onZipProgress(int current, int total);

        void onUploadProgress(String name, long current, long total);

        void onSuccess();
    }

    public interface VideoTransCallback {
        void onTranscodeProgress(int duration);

        void onTranscodeFinished(boolean success);
    }

    public interface UploadQiNiuCallback {
        void onError(String msg);

        void onLoginError();

        void onUploadProgress(double progress);

        void onSuccess(String persistentId);
    }

    public static Disposable startUploadAudioToOss(Context context, int recordTime, String workId, String uploadType,
                                                   String matchInfo, String parameters, String workType, String[] workIdParts,
                                                   String classInfo, String extraInfo, String commitInfo, ZipAndOssCallback callback) {
        callback.onError(UNAVAILABLE);
        return Disposables.disposed();
    }

    public static Disposable startZipAndUploadToOss(Context context, String workId, String uploadType, String matchInfo,
                                                    String parameters, String workType, String[] workIdParts, String classInfo,
                                                    String extraInfo, String commitInfo, boolean evaluation, ZipAndOssCallback callback) {
        callback.onError(UNAVAILABLE);
        return Disposables.disposed();
    }

    public static void startVideoTransCode(int width, int height, String from, String to, VideoTransCallback callback) {
        callback.onTranscodeFinished(false);
    }

    public static void cancelUpload(boolean cancel) {
    }

    public static void startUploadQiNiu(Context context, int coverTime, String videoId, File file, UploadQiNiuCallback callback) {
        callback.onError(UNAVAILABLE);
    }
}
