/*
 * Downloads each entry over HTTP into a ".download" temp file in cacheDir, resuming from the temp
 * file's length and renaming it to the final name once every byte is in. The transfer runs on an
 * RxJava io thread. Its progress fractions are observed on Android's main thread and passed to
 * publishProgress. Completion calls advance, so the next entry starts, and an error calls fail.
 * Between buffer reads the loop checks getState, so a cancel stops further writes.
 */
package com.valletix.student.cache;

import com.jalrorix.tools.LoggerUtil;
import com.jalrorix.util.network.NetWorkHelper;
import com.jalrorix.videocache.VideoCache;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpDownloader extends Downloader {

    @Override
    protected void download(String downloadUrl, String videoUrl) {
        Observable.<Float>create(e -> downloadFile(videoUrl, downloadUrl, e))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Float>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // The state becomes running as soon as the subscription exists, before any
                        // bytes arrive.
                        markRunning();
                    }

                    @Override
                    public void onNext(Float progress) {
                        publishProgress(progress);
                    }

                    @Override
                    public void onError(Throwable e) {
                        LoggerUtil.e(e, e.toString());
                        // A Throwable that is not an Exception is only logged, and the state stays
                        // running.
                        if (e instanceof Exception) {
                            fail((Exception) e);
                        }
                    }

                    @Override
                    public void onComplete() {
                        advance();
                    }
                });
    }

    private void downloadFile(String videoUrl, String downloadUrl, ObservableEmitter e) throws Exception {
        InputStream ins = null;
        RandomAccessFile ras = null;
        try {
            // The local name comes from videoUrl through VideoCache, while the bytes come from
            // downloadUrl.
            String fileName = VideoCache.getFileName(videoUrl);
            String filePath = cacheDir + File.separator + fileName;
            String fileTempPath = filePath + ".download";
            File fileTemp = new File(fileTempPath);

            long downloadSize = 0;
            // The length of an existing temp file becomes the byte offset sent in the Range
            // header.
            if (fileTemp.exists()) {
                downloadSize = fileTemp.length();
            }

            OkHttpClient client = NetWorkHelper.getOkHttpClient();
            // 请求从已下载的位置开始的数据
            Request request = new Request.Builder().cacheControl(CacheControl.FORCE_NETWORK)
                    .url(downloadUrl)
                    .header("RANGE", "bytes=" + downloadSize + "-")
                    .addHeader("Accept-Encoding", "deflate")
                    .addHeader("Accept", "*/*")
                    .build();
            // execute blocks, which is why the call runs on the io scheduler.
            Response response = client.newCall(request).execute();
            if (response.isSuccessful() && response.body() != null) {
                ins = response.body().byteStream();
                // A server that ignores the range answers 200 with the whole file, written from
                // the start.
                if (response.code() != 206) {
                    downloadSize = 0;
                }
                ras = new RandomAccessFile(fileTemp, "rw");
                ras.seek(downloadSize);
                byte[] buffer = new byte[10240];
                int len;
                // For a 206 reply the body length is only the remaining bytes, so the offset is
                // added back. With 3000 bytes on disk and a 7000-byte body, contentLen is 10000
                // and progress starts at 0.3.
                long contentLen = downloadSize + response.body().contentLength();
                float lastConsume = downloadSize / ((float) contentLen);
                while (getState() != STATE_CANCELLED && (len = ins.read(buffer)) > 0) {
                    ras.write(buffer, 0, len);
                    downloadSize += len;
                    float consume = downloadSize / ((float) contentLen);
                    // A fraction is emitted only after it moves more than one percent past the
                    // last emission, which limits callbacks on the main thread.
                    if (consume - lastConsume > 0.01) {
                        e.onNext(consume);
                        lastConsume = consume;
                    }
                }
                // The total must match exactly. Any shortfall, including one caused by a cancel,
                // goes to the error branch.
                if (downloadSize == contentLen) {
                    e.onNext(1.0f);
                    fileTemp.renameTo(new File(filePath));
                    e.onComplete();
                } else {
                    // The stream ended short (or was cancelled): what came is kept for a resume.
                    e.onError(new Exception("网络异常"));
                }
            } else {
                // On a failed status the body is not read, so the response is closed here.
                response.close();
                e.onError(new Exception("HTTP资源异常"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any exception becomes the same generic network error for the observer.
            e.onError(new Exception("网络异常"));
        } finally {
            // The streams close on every path, and both are null when the request itself failed.
            if (ins != null) {
                ins.close();
            }
            if (ras != null) {
                ras.close();
            }
        }
    }

}
