/*
 * Uploads run on a new thread, one multipart POST per file with the shared OkHttp client, in the
 * order listFiles returns, and the first failing file ends the run. The logcat dump, when asked,
 * is written into the same folder first so it goes up with the rest. The event is posted to
 * EventBus from that upload thread, and the toast is posted to the main looper.
 */
package com.jalrorix.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalrorix.util.PreferenceUtil;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends the app's logs to the school server (POST https://{env}/btob/vschool_class/upload_log,
 * multipart field "file"; the reply's data.file_path is where the server keeps it). The logs are
 * the files of the app's "logs" folder and, when asked, a dump of the app's logcat. The outcome
 * is posted as a LogEvent: each file's reply data, or the error; with toast, it is also shown.
 */
public class UploadLogUtil {
    /**
     * One client for all uploads, so calls share its connection pool.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public static class LogEvent {
        public JsonArray result;
        public String error;

        LogEvent(JsonArray result, String error) {
            this.result = result;
            this.error = error;
        }
    }

    private static File getLogDir(Context context) {
        File dir = new File(context.getFilesDir(), "logs");
        // Creating the folder makes listFiles return an empty array rather than null when no log
        // was ever written; if creation fails the run ends with the no-logs error.
        dir.mkdirs();
        return dir;
    }

    public static void uploadLog(Context context, boolean withLogcat, boolean deleteUploaded) {
        uploadLog(context, withLogcat, deleteUploaded, false);
    }

    public static void uploadLog(Context context, boolean withLogcat, boolean deleteUploaded, boolean toast) {
        // The application context keeps the background thread from holding an activity.
        Context app = context.getApplicationContext();
        // Off the main thread because each upload blocks in execute.
        new Thread(() -> {
            LogEvent event = upload(app, withLogcat, deleteUploaded);
            if (toast) {
                new Handler(Looper.getMainLooper()).post(() ->
                        Toast.makeText(app, event.error == null ? "日志已上传" : event.error, Toast.LENGTH_SHORT).show());
            }
            EventBus.getDefault().post(event);
        }, "upload-log").start();
    }

    private static LogEvent upload(Context context, boolean withLogcat, boolean deleteUploaded) {
        File dir = getLogDir(context);
        if (withLogcat) {
            dumpLogcat(new File(dir, "logcat_" + System.currentTimeMillis() + ".log"));
        }
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return new LogEvent(null, "没有日志");
        }
        String url = "https://" + PreferenceUtil.getEnv(context) + "/btob/vschool_class/upload_log";
        JsonArray result = new JsonArray();
        for (File file : files) {
            MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("text/plain"), file)).build();
            try (Response response = client.newCall(new Request.Builder().url(url).post(body).build()).execute()) {
                JsonObject reply = new JsonParser().parse(response.body().string()).getAsJsonObject();
                // A reply counts as success only when the HTTP code is 2xx and retcode is "SUCC";
                // the server's description, if any, becomes the error.
                if (!response.isSuccessful() || !"SUCC".equals(reply.get("retcode").getAsString())) {
                    return new LogEvent(null, reply.has("description") ? reply.get("description").getAsString() : "上传失败：" + response.code());
                }
                result.add(reply.get("data"));
            } catch (IOException | RuntimeException e) {
                return new LogEvent(null, "上传失败：" + e.getMessage());
            }
            // Deleted only after its own upload succeeds, so a failed file stays for the next run.
            if (deleteUploaded) {
                file.delete();
            }
        }
        return new LogEvent(result, null);
    }

    private static void dumpLogcat(File file) {
        try {
            // "-d" dumps the buffer and exits, so the read loop ends; "--pid" keeps only this
            // process's lines.
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "--pid=" + android.os.Process.myPid()});
            try (InputStream in = process.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            // An empty dump is removed so it isn't uploaded as a blank file.
            if (file.length() == 0) {
                file.delete();
            }
        } catch (IOException e) {
            LoggerUtil.e(e, "无法读取 logcat");
            file.delete();
        }
    }
}
