/*
 * Sends a finished work to the server in one of three ways. For a work folder,
 * startZipAndUploadToOss builds one Rx chain that zips the folder into the cache, fetches the
 * store token, uploads each file in turn and then posts the form. startUploadAudioToOss runs the
 * same chain without the zip step, sending the story's audio and, if present, its cover. Both
 * share form, which gathers the work's details, and upload, which turns the chain's events into
 * ZipAndOssCallback calls on the main thread. A video is transcoded by startVideoTransCode and
 * then sent by startUploadQiNiu, which polls the static flag that cancelUpload sets.
 */
package com.jalrorix.hfx.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jalrorix.commonlib.common.ApiHandler;
import com.jalrorix.commonlib.common.BaseApi;
import com.jalrorix.commonlib.event.OssEvent;
import com.jalrorix.commonlib.model.OssToken;
import com.jalrorix.tools.OssUploadUtil;
import com.jalrorix.util.FileUtil;
import com.jalrorix.util.PreferenceUtil;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Hands in works through the works API of the school server (btob/vschool_class/hfx/, errcode
 * 1001 when the user is not logged in). A picture book's or a story's folder is zipped, or a
 * story's audio and cover are taken as they are; they are uploaded to the object store with the
 * API's token (oss_token) and handed in (submit_work). A video is transcoded with FFmpegCmd, then
 * uploaded to the video store (Qiniu) with the API's upload token (qiniu_token), which answers the
 * persistent id of the cover frame job; the caller hands that in (upload_work_info).
 */
public class HFXWorksUtil {
    /**
     * Quality setting passed to FFmpegCmd.transcode for each transcode.
     */
    private static final int CRF = 28;
    /** The running transcode: its task holds it only weakly. */
    private static FFmpegCmd ffmpegCmd;
    /**
     * Volatile because the video uploader's cancellation check reads it from its own thread;
     * startUploadQiNiu clears it at the start, so a cancel left over from a previous upload does
     * not stop the next one.
     */
    private static volatile boolean cancelled;

    /**
     * Reports for the zip-and-upload chains, all on the main thread: progress while zipping and
     * uploading, then at most one of onError, onLoginError or onSuccess, and none if the returned
     * Disposable is disposed first.
     */
    public interface ZipAndOssCallback {
        void onError(String msg);

        void onLoginError();

        /**
         * current and total count files, not bytes: after each file goes into the zip, it gets the
         * number done so far and the folder's file count.
         */
        void onZipProgress(int current, int total);

        void onUploadProgress(String name, long current, long total);

        void onSuccess();
    }

    /**
     * onTranscodeProgress passes on FFmpegCmd's progress value unchanged; onTranscodeFinished
     * comes once, true on success.
     */
    public interface VideoTransCallback {
        void onTranscodeProgress(int duration);

        void onTranscodeFinished(boolean success);
    }

    /**
     * Reports for startUploadQiNiu; onSuccess carries the persistentId string from the store's
     * reply, which is empty when the reply has none.
     */
    public interface UploadQiNiuCallback {
        void onError(String msg);

        void onLoginError();

        void onUploadProgress(double progress);

        void onSuccess(String persistentId);
    }

    /**
     * Marks the server's not-logged-in reply so the error handlers call onLoginError instead of
     * onError; extending IOException lets it be thrown wherever other reply errors are.
     */
    private static class LoginException extends IOException {
    }

    private static String api(Context context, String call) {
        return "https://" + PreferenceUtil.getEnv(context) + "/btob/vschool_class/hfx/" + call;
    }

    /**
     * Passes a reply through only when its errcode is 0. A missing errcode counts as -1 and fails
     * with the server's errmsg, or a fixed message when there is none; 1001 throws LoginException.
     * Because it runs inside map steps, whatever it throws becomes the chain's error.
     */
    private static JsonObject checked(JsonObject reply) throws IOException {
        int errcode = reply.has("errcode") ? reply.get("errcode").getAsInt() : -1;
        if (errcode == 1001) {
            throw new LoginException();
        } else if (errcode != 0) {
            throw new IOException(reply.has("errmsg") ? reply.get("errmsg").getAsString() : "服务器出错");
        }
        return reply;
    }

    /** A detail the caller gives, else the one saved in the work's folder (HfxUtil), else "". */
    private static String info(Context context, String workId, String given, String name) {
        // A non-null given value wins even when it is empty; only null falls back to the file. A
        // read failure gives "" rather than an error. getUserWorkDir also creates the work's
        // folder if it is absent.
        File file = new File(HfxFileUtil.getUserWorkDir(context, workId), name);
        try {
            return given != null ? given : file.exists() ? FileUtil.FileToString(file, "UTF-8") : "";
        } catch (IOException e) {
            return "";
        }
    }

    private static Map<String, String> form(Context context, String workId, String uploadType, String matchInfo, String parameters,
                                            String workType, String[] workIdParts, String classInfo, String extraInfo, String commitInfo) {
        Map<String, String> form = new HashMap<>();
        form.put("work_id", workId);
        form.put("upload_type", uploadType);
        form.put("content_type", workType);
        // bookid is the id parts after the first, joined by underscores: {"w", "12", "3"} gives
        // "12_3". With one part or none the range is empty and bookid is ""; Math.min keeps the
        // start inside an empty array.
        form.put("bookid", TextUtils.join("_", Arrays.copyOfRange(workIdParts, Math.min(1, workIdParts.length), workIdParts.length)));
        form.put("parameters", parameters == null ? "" : parameters);
        // Each detail comes from its argument or from the JSON file HfxUtil saved in the work's
        // folder under the same name.
        form.put("match_info", info(context, workId, matchInfo, "match_info.json"));
        form.put("class_info", info(context, workId, classInfo, "class_info.json"));
        form.put("extra_info", info(context, workId, extraInfo, "extra_info.json"));
        form.put("commit_info", info(context, workId, commitInfo, "commit_info.json"));
        return form;
    }

    public static Disposable startUploadAudioToOss(Context context, int recordTime, String workId, String uploadType,
                                                   String matchInfo, String parameters, String workType, String[] workIdParts,
                                                   String classInfo, String extraInfo, String commitInfo, ZipAndOssCallback callback) {
        Map<String, String> form = form(context, workId, uploadType, matchInfo, parameters, workType, workIdParts, classInfo, extraInfo, commitInfo);
        // Audio hand-ins are marked direct_upload and carry the recording length; there is no zip,
        // so the chain starts with Flowable.empty().
        form.put("direct_upload", "true");
        form.put("record_time", String.valueOf(recordTime));
        // Insertion order uploads the audio before the cover; the cover is sent only when its file
        // exists, and otherwise the form has no cover_key.
        Map<String, File> files = new LinkedHashMap<>();
        files.put("audio_key", HfxFileUtil.getStoryAudioFile(context, workId));
        if (HfxFileUtil.getCoverFile(context, workId).exists()) {
            files.put("cover_key", HfxFileUtil.getCoverFile(context, workId));
        }
        return upload(context, workId, Flowable.empty(), files, form, callback);
    }

    public static Disposable startZipAndUploadToOss(Context context, String workId, String uploadType, String matchInfo,
                                                    String parameters, String workType, String[] workIdParts, String classInfo,
                                                    String extraInfo, String commitInfo, boolean evaluation, ZipAndOssCallback callback) {
        Map<String, String> form = form(context, workId, uploadType, matchInfo, parameters, workType, workIdParts, classInfo, extraInfo, commitInfo);
        form.put("evaluation", String.valueOf(evaluation));
        // The zip is named after the work in the cache, so a second hand-in of the same work
        // overwrites it; upload deletes it when the chain ends, whether it completes, fails or is
        // disposed.
        File zip = new File(FileUtil.getFileCacheDir(context), workId + ".zip");
        // Zipping runs only when the chain is subscribed, on the io scheduler; its int[] events
        // become onZipProgress calls, and an IOException thrown here becomes the chain's error.
        Flowable<Object> zipping = Flowable.create(emitter -> {
            zip(HfxFileUtil.getUserWorkDir(context, workId), zip, emitter);
            emitter.onComplete();
        }, BackpressureStrategy.BUFFER);
        return upload(context, workId, zipping, Collections.singletonMap("work_key", zip), form, callback);
    }

    /** Zips the folder's files, reporting [done, total] after each. */
    private static void zip(File dir, File zip, FlowableEmitter<Object> emitter) throws IOException {
        // Only plain files at the folder's top level are zipped, each entry named by its bare file
        // name, and subfolders are skipped. A null listing counts as empty and gives a zip with no
        // entries and no progress events.
        File[] files = dir.listFiles(File::isFile);
        files = files == null ? new File[0] : files;
        byte[] buffer = new byte[8192];
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < files.length; i++) {
                out.putNextEntry(new ZipEntry(files[i].getName()));
                try (InputStream in = new FileInputStream(files[i])) {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
                out.closeEntry();
                // With 5 files this emits {1,5} through {5,5}; the pair is wrapped in an int[] so
                // upload can tell it apart from upload and reply events.
                emitter.onNext(new int[]{i + 1, files.length});
            }
        }
    }

    /** After the steps before, uploads the files (their keys go into the form) and hands the work in. */
    private static Disposable upload(Context context, String workId, Flowable<Object> before, Map<String, File> files,
                                     Map<String, String> form, ZipAndOssCallback callback) {
        BaseApi api = ApiHandler.getBaseApi(context);
        // The store token is fetched once for each hand-in, after zipping is done. Each file then
        // gets its own clone, so keys and files don't mix between uploads.
        Flowable<Object> uploads = api.commonJsonGet(api(context, "oss_token")).toFlowable(BackpressureStrategy.BUFFER)
                .concatMap(reply -> {
                    OssToken token = new Gson().fromJson(checked(reply).get("oss_token"), OssToken.class);
                    // concatMap uploads the files one after another, in the map's order.
                    return Flowable.fromIterable(files.entrySet()).concatMap(file -> {
                        OssToken one = token.clone();
                        // The object key is the token's prefix, the work id and the file name,
                        // e.g. prefix p, work w1 and story.mp3 give p/w1/story.mp3. The key is
                        // written into the form under the file's field so the submit names the
                        // stored object.
                        one.objectKey = token.objectKey + "/" + workId + "/" + file.getValue().getName();
                        one.uploadFile = file.getValue();
                        form.put(file.getKey(), one.objectKey);
                        return OssUploadUtil.getOssObservable(context, one);
                    });
                });
        // defer builds the POST only once the uploads finish, so the form already holds each key
        // the upload step wrote; building it eagerly would send the form without them.
        Flowable<Object> submit = Flowable.defer(() -> api.commonFieldPost(api(context, "submit_work"), form)
                .toFlowable(BackpressureStrategy.BUFFER).map(HFXWorksUtil::checked));
        // Order: zip events, then token and uploads, then the submit; an error at any step skips
        // the rest.
        return before.concatWith(uploads).concatWith(submit)
                .doFinally(() -> {
                    // Only the zip hand-in has a work_key file; the audio and cover under
                    // audio_key and cover_key are the work's own files and are kept.
                    File zip = files.get("work_key");
                    if (zip != null) {
                        zip.delete();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> {
                    // Events are sorted by type: zip pairs and OssEvents with a known total are
                    // reported, and anything else, such as the submit reply, is dropped. onSuccess
                    // comes from completion after the submit.
                    if (event instanceof int[]) {
                        callback.onZipProgress(((int[]) event)[0], ((int[]) event)[1]);
                    } else if (event instanceof OssEvent && ((OssEvent) event).total > 0) {
                        OssEvent oss = (OssEvent) event;
                        // The name shown is the key's last segment, i.e. the file name.
                        callback.onUploadProgress(Uri.parse(oss.objectKey).getLastPathSegment(), oss.current, oss.total);
                    }
                }, error -> {
                    if (error instanceof LoginException) {
                        callback.onLoginError();
                    } else {
                        callback.onError("上传失败：" + error.getMessage());
                    }
                }, callback::onSuccess);
    }

    public static void startVideoTransCode(int width, int height, String from, String to, VideoTransCallback callback) {
        // The job sits in the static field while it runs and is cleared on either outcome; a new
        // call replaces any earlier one.
        ffmpegCmd = new FFmpegCmd();
        ffmpegCmd.transcode(from, to, CRF, width, height, new FFmpegCallBack() {
            @Override
            public void onProgress(int progress) {
                callback.onTranscodeProgress(progress);
            }

            @Override
            public void onSuccess() {
                ffmpegCmd = null;
                callback.onTranscodeFinished(true);
            }

            @Override
            public void onFailure() {
                ffmpegCmd = null;
                callback.onTranscodeFinished(false);
            }
        });
    }

    /** Cancels the video upload under way. */
    public static void cancelUpload(boolean cancel) {
        // true makes the uploader's cancellation check stop the upload under way, which then ends
        // in onError with the cancelled message; false clears the flag.
        cancelled = cancel;
    }

    public static void startUploadQiNiu(Context context, int coverTime, String videoId, File file, UploadQiNiuCallback callback) {
        // Clearing here means a cancel made before this call has no effect on this upload.
        cancelled = false;
        // Asks the server for an upload token for this video and cover time; video_id is
        // URL-encoded because it goes into the query string. The reply gives the upload host, the
        // object key and the token.
        ApiHandler.getBaseApi(context).commonJsonGet(api(context, "qiniu_token?cover_time=" + coverTime + "&video_id=" + Uri.encode(videoId)))
                .map(HFXWorksUtil::checked)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(reply -> {
                    // Each upload gets its own manager, fixed to the host from the reply and using
                    // HTTPS.
                    UploadManager uploadManager = new UploadManager(new Configuration.Builder()
                            .zone(new FixedZone(new String[]{reply.get("up_host").getAsString()})).useHttps(true).build());
                    // The completion handler decides the outcome: an OK passes on persistentId,
                    // which is empty when absent. Otherwise a cancel, told apart by info, gets a
                    // different message from other failures.
                    uploadManager.put(file, reply.get("key").getAsString(), reply.get("token").getAsString(), (key, info, response) -> {
                        if (info.isOK()) {
                            callback.onSuccess(response.optString("persistentId"));
                        } else {
                            callback.onError(info.isCancelled() ? "上传已取消" : "上传失败：" + info.error);
                        }
                    }, new UploadOptions(null, "video/mp4", false, (key, percent) -> callback.onUploadProgress(percent), () -> cancelled));
                }, error -> {
                    // Only the token request ends up here; once the upload starts, its results
                    // come through the completion handler above.
                    if (error instanceof LoginException) {
                        callback.onLoginError();
                    } else {
                        callback.onError("上传失败：" + error.getMessage());
                    }
                });
    }
}
