/*
 * Lets a web-hosting activity pick images or a video cover, then either encode them into base64
 * JPEG thumbnails or upload them. openImageSelector starts a picker for result, and the returned
 * selection goes to processImages, which reports thumbnails through UploadCallback, or to
 * uploadImages or uploadToUrl, which return a Flowable of UploadEvent. Uploads go to OSS when an
 * OssToken is held, otherwise as multipart posts to uploadUrl. The upload entry points store
 * selectedImages and useBase64 in fields that the flowables read later, so a later call changes
 * what an earlier, still-running flowable reads.
 */
package com.valletix.student.ui.web;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;

import com.jalrorix.commonlib.activity.AbsFoundationActivity;
import com.jalrorix.commonlib.activity.AbsFunctionActivity;
import com.jalrorix.commonlib.common.ApiHandler;
import com.jalrorix.commonlib.event.OssEvent;
import com.jalrorix.commonlib.model.NetResponse;
import com.jalrorix.commonlib.model.OssToken;
import com.jalrorix.hfx.ui.CoverActivity;
import com.jalrorix.hfx.utils.HfxFileUtil;
import com.jalrorix.hfx.utils.HfxPreferenceUtil;
import com.jalrorix.imageselector.ImageSelectorActivity;
import com.jalrorix.tools.OssUploadUtil;
import com.jalrorix.util.ImageUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.util.Utils;
import com.jalrorix.util.network.ProgressRequestBody;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.DisposableSubscriber;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Response;

public class ImgUploadHelper {
    public AbsFoundationActivity activity;
    public String coverKey;
    public String type;
    public String ossDir;
    public OssToken ossToken;
    public String uploadUrl;
    /**
     * When true, a successful upload also carries a base64 thumbnail (event types -2 and -3).
     * uploadToUrl clears it and uploadImages sets it.
     */
    public boolean useBase64;
    /**
     * maxWidth and maxHeight bound every thumbnail made by encodeBase64Thumbnail.
     */
    public int maxWidth;
    public int maxHeight;
    public UploadCallback callback;
    /**
     * Images being uploaded, set by uploadToUrl and uploadImages and read by index while the
     * upload flowables run.
     */
    public List<ImageSelectorActivity.Result> selectedImages;
    public UploadResultCallback uploadResultCallback;
    public SaveCallback saveCallback;

    public void openImageSelector(int maxSelectCount) {
        // A "video" type opens the cover picker with request code 700. Any other type opens the
        // image selector with request code 400, picking at most maxSelectCount images.
        if (!TextUtils.isEmpty(type) && "video".equals(type)) {
            // coverKey goes to the cover picker, and getCoverImagePath later saves the chosen
            // cover time under the same key.
            CoverActivity.startForResult(activity, coverKey, 700);
        } else {
            Intent intent = new Intent(activity, ImageSelectorActivity.class);
            intent.putExtra("max_select_count", maxSelectCount);
            intent.putExtra("add_watermask", true);
            activity.startActivityForResult(intent, 400);
        }
    }

    /**
     * Constructor for local thumbnail encoding: no upload target is set and useBase64 stays false.
     * processImages reports through the given UploadCallback, and type selects video cover picking
     * or story cover saving.
     */
    public ImgUploadHelper(AbsFunctionActivity activity, String coverKey, int maxWidth, int maxHeight, String type, UploadCallback callback) {
        this.activity = activity;
        this.coverKey = coverKey;
        this.callback = callback;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.type = type;
    }

    /**
     * Constructor for OSS uploads, where uploadToOss clones baseToken for each image and useBase64
     * is on so each finished upload carries a thumbnail.
     */
    public ImgUploadHelper(AbsFunctionActivity activity, String coverKey, String ossDir, int maxWidth, int maxHeight,
                           OssToken baseToken, UploadResultCallback callback) {
        this.activity = activity;
        this.coverKey = coverKey;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.ossDir = ossDir;
        this.ossToken = baseToken;
        this.useBase64 = true;
        this.uploadResultCallback = callback;
    }

    /**
     * Constructor for server uploads with thumbnails; ossToken stays null, so uploadImages takes
     * the uploadUrl path.
     */
    public ImgUploadHelper(AbsFunctionActivity activity, String coverKey, int maxWidth, int maxHeight, String uploadUrl, SaveCallback callback) {
        this.activity = activity;
        this.coverKey = coverKey;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.uploadUrl = uploadUrl;
        this.useBase64 = true;
        this.saveCallback = callback;
    }

    /**
     * Uploads without thumbnails, so successes arrive as type -1 events holding the server
     * response. The URL also replaces the stored uploadUrl for later calls.
     */
    public Flowable<UploadEvent> uploadToUrl(String uploadUrl, List<ImageSelectorActivity.Result> selectedImages ) {
        this.uploadUrl = uploadUrl;
        this.useBase64 = false;
        this.selectedImages = selectedImages;
        return uploadToServer();
    }

    /**
     * The target is chosen at call time, and OSS wins when both a token and uploadUrl are set.
     * With neither, the returned Flowable fails on subscription with an UploadException.
     */
    public Flowable<UploadEvent> uploadImages(List<ImageSelectorActivity.Result> selectedImages) {
        useBase64 = true;
        this.selectedImages = selectedImages;
        if (ossToken != null) {
            return uploadToOss(ossToken);
        } else if (!TextUtils.isEmpty(uploadUrl)) {
            return uploadToServer();
        } else {
            return Flowable.error(new UploadException("未获取上传地址"));
        }
    }

    private Flowable<UploadEvent> uploadToOss(final OssToken baseToken) {
        // flatMap subscribes to each image's upload without waiting for the previous one, so
        // uploads can run side by side and events of different images can interleave; index tells
        // them apart. Each inner stream maps OSS progress to type 0 events and the finish to type
        // -3 (with thumbnail) or -4.
        return Flowable.range(0, selectedImages.size()).flatMap(new Function<Integer, Flowable<UploadEvent>>() {
            @Override
            public Flowable<UploadEvent> apply(@io.reactivex.annotations.NonNull final Integer index) throws Exception {
                final ImageSelectorActivity.Result result = selectedImages.get(index);
                // Each image works on baseToken.clone(), extending that clone's objectKey and
                // setting its file. Example: objectKey "photos" and index 2 give "photos/" + the
                // formatted time + "_2.jpg".
                OssToken token = baseToken.clone();
                token.objectKey = token.objectKey + "/" + Utils.formatCurrentTime() + "_" + index + ".jpg";
                token.uploadFile = new File(result.path);
                return OssUploadUtil.getOssObservable(activity, token).map(new Function<OssEvent, UploadEvent>() {
                    @Override
                    public UploadEvent apply(@io.reactivex.annotations.NonNull OssEvent ossEvent) throws Exception {
                        if (ossEvent.type == OssEvent.OssEventType.PROGRESS) {
                            return new UploadEvent(index, selectedImages.size(), ossEvent.current, ossEvent.total);
                        } else if (useBase64){
                            // The thumbnail is encoded only for the finishing event; a failed
                            // encode leaves base64Data null.
                            String base64 = encodeBase64Thumbnail(result.path, maxWidth, maxHeight);
                            return new UploadEvent(coverKey, index, base64, ossEvent.objectKey, result);
                        } else {
                            return new UploadEvent(index);
                        }
                    }
                }).distinctUntilChanged(new Function<UploadEvent, Integer>() {
                    // Progress events are keyed by tenths of progress so repeats are dropped
                    @Override
                    public Integer apply(@io.reactivex.annotations.NonNull UploadEvent uploadEvent) throws Exception {
                        if (uploadEvent.type == 0) {
                            // Example: 450 of 1000 bytes gives key 4, a following 480 also gives 4
                            // and is dropped, and 510 gives 5 and passes. Finishing events key on
                            // their negative type, so they never match progress keys 0 to 10.
                            return (int)(uploadEvent.current * 10 / uploadEvent.total);
                        } else {
                            return uploadEvent.type;
                        }
                    }
                });
            }
        });
    }

    private Flowable<UploadEvent> uploadToServer() {
        // Uploads images one after another on the subscribing thread using a blocking execute. The
        // first failure emits an error and stops the loop, as does the subscriber cancelling.
        // Errors are sent only if the subscriber has not cancelled.
        return Flowable.create(new FlowableOnSubscribe<UploadEvent>() {
            @Override
            public void subscribe(@io.reactivex.annotations.NonNull final FlowableEmitter<UploadEvent> emitter) throws Exception {
                for (int i = 0; i < selectedImages.size() && !emitter.isCancelled(); i++) {
                    final int index = i;
                    final ImageSelectorActivity.Result result = selectedImages.get(i);
                    // Each image is one form part named "imgfile" with file name "image.jpg",
                    // whose body is the file at result.path.
                    MultipartBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                            .addFormDataPart("imgfile", "image.jpg", RequestBody.create(MediaType.parse("image/*"), new File(result.path))).build();
                    ProgressRequestBody.Listener listener = new ProgressRequestBody.Listener() {
                        @Override
                        public void onProgress(long current, long total) {
                            // uploadSize carries the total image count, so a receiver can show
                            // which of how many images is in progress.
                            emitter.onNext(new UploadEvent(index, selectedImages.size(), current, total));
                        }
                    };
                    ProgressRequestBody requestProgressBody = new ProgressRequestBody(requestBody, listener);
                    Response<NetResponse> response = null;
                    try {
                        // execute blocks until the response arrives, which keeps the loop strictly
                        // one image at a time; subscribing on the main thread would block it.
                        response = ApiHandler.getBaseApi(activity).uploadFile(uploadUrl, requestProgressBody).execute();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // If the subscriber has cancelled, the loop does not break here. It falls
                        // through to the null-response branch below, and the loop's check ends it.
                        if (!emitter.isCancelled()) {
                            emitter.onError(new UploadException(e.getMessage()));
                            break;
                        }
                    }
                    if (response == null) {
                        if (!emitter.isCancelled()) {
                            emitter.onError(new UploadException("返回结果为空"));
                            break;
                        }
                    } else if (!response.isSuccessful()) {
                        if (!emitter.isCancelled()) {
                            emitter.onError(new UploadException("返回结果失败"));
                            break;
                        }
                    } else if (response.body() == null) {
                        if (!emitter.isCancelled()) {
                            emitter.onError(new UploadException("返回结果为空"));
                            break;
                        }
                    } else if (response.body().errcode == 1002) {
                        if (!emitter.isCancelled()) {
                            emitter.onError(new UploadException("need login"));
                            break;
                        }
                    } else if (response.body().errcode != 0) {
                        if (!emitter.isCancelled()) {
                            emitter.onError(new UploadException(response.body().errmsg));
                            break;
                        }
                    } else {
                        // Success gives type -2 with thumbnail and response, or type -1 with the
                        // response alone.
                        if (useBase64) {
                            String base64 = encodeBase64Thumbnail(result.path, maxWidth, maxHeight);
                            emitter.onNext(new UploadEvent(coverKey, index, base64, response.body(), result));
                        } else {
                            emitter.onNext(new UploadEvent(index, response.body()));
                        }
                    }
                }
                // After a break on error this call has no effect, since the emitter has already
                // terminated. It completes the stream only when every image succeeded.
                emitter.onComplete();
            }
        }, BackpressureStrategy.BUFFER).distinctUntilChanged(new Function<UploadEvent, Integer>() {
            @Override
            public Integer apply(@io.reactivex.annotations.NonNull UploadEvent uploadEvent) throws Exception {
                if (uploadEvent.type == 0) {
                    return (int)(uploadEvent.current * 10 / uploadEvent.total);
                } else {
                    return uploadEvent.type;
                }
            }
        });
    }

    /**
     * Copies the first selected image to the cover file for the key "to", replacing any existing
     * file. An empty selection does nothing. The streams are closed whether the copy succeeds or
     * throws.
     */
    private void saveCoverFile(List<ImageSelectorActivity.Result> selectedItems, String to) {
        if (selectedItems.size() > 0) {
            String from = selectedItems.get(0).path;
            File sourceFile = new File(from);
            File coverFile = HfxFileUtil.getCoverFile(activity, to);
            coverFile.delete();
            try (InputStream in = new FileInputStream(sourceFile); OutputStream out = new FileOutputStream(coverFile)) {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void processImages(List<ImageSelectorActivity.Result> selectedItems) {
        // This showProgress is matched by hideProgress in the subscriber's onError or onComplete
        // below.
        activity.showProgress("正在处理图片...");
        if (!TextUtils.isEmpty(type) && "story".equals(type)) {
            // For "story" the first image is copied to the cover file on the calling thread,
            // before any thumbnail work starts.
            saveCoverFile(selectedItems, coverKey);
        }
        // Thumbnails are encoded on the io scheduler and delivered on the main thread. The imgName
        // argument is always an empty string here. base64Data is null for any image that failed to
        // encode.
        Flowable.fromIterable(selectedItems).map(new Function<ImageSelectorActivity.Result, CompressedImage>() {
            @Override
            public CompressedImage apply(@io.reactivex.annotations.NonNull ImageSelectorActivity.Result result) throws Exception {
                // encodeBase64Thumbnail catches exceptions itself, so one bad image yields a null
                // thumbnail instead of ending the stream.
                String base64Data = encodeBase64Thumbnail(result.path, maxWidth, maxHeight);
                return new CompressedImage(result, base64Data);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableSubscriber<CompressedImage>() {
            @Override
            public void onError(Throwable throwable) {
                throwable.printStackTrace();
                activity.hideProgress();
            }

            @Override
            public void onComplete() {
                activity.hideProgress();
            }

            @Override
            public void onNext(CompressedImage compressedImage) {
                // Items arrive in selection order, one per image. With no callback they are
                // dropped, but the progress is still hidden at the end.
                if (callback != null) {
                    callback.onItemReady(coverKey, compressedImage.result.path, compressedImage.base64Data, "",
                            compressedImage.result.mediaType, compressedImage.result.size, compressedImage.result.extension, compressedImage.result.digest);
                }
            }
        });
    }

    /**
     * Returns the path chosen in the cover picker and stores the chosen time under coverKey; a
     * missing RESULT_TIME stores 500.
     */
    protected String getCoverImagePath(Intent data) {
        String path = data.getStringExtra("RESULT_IMGPATH");
        int time = data.getIntExtra("RESULT_TIME", 500);
        HfxPreferenceUtil.saveVideoCoverTime(activity, coverKey, time);
        return path;
    }

    private static class CompressedImage {
        ImageSelectorActivity.Result result;
        String base64Data;

        CompressedImage(ImageSelectorActivity.Result result, String base64Data) {
            this.result = result;
            this.base64Data = base64Data;
        }
    }

    /**
     * type records which constructor made the event: 0 progress, -1 server success with response
     * only, -2 server success with thumbnail and response, -3 OSS success with thumbnail and
     * object key, -4 OSS success with index only. Fields a constructor does not set keep their
     * defaults, and objId carries the helper's coverKey.
     */
    public static class UploadEvent {
        String objId;
        int type;
        int index;
        int uploadSize;
        long current;
        long total;
        NetResponse netResponse;
        String base64Data;
        ImageSelectorActivity.Result result;
        String objectKey;

        @Override
        public String toString() {
            return "UploadEvent{" +
                    "objId='" + objId + '\'' +
                    ", type=" + type +
                    ", index=" + index +
                    ", uploadSize=" + uploadSize +
                    ", current=" + current +
                    ", total=" + total +
                    ", netResponse=" + netResponse +
                    ", base64Data='" + base64Data + '\'' +
                    ", result=" + result +
                    '}';
        }

        UploadEvent(int index, int uploadSize, long current, long total) {
            this.type = 0;
            this.index = index;
            this.current = current;
            this.total = total;
            this.uploadSize = uploadSize;
        }

        UploadEvent(int index, NetResponse netResponse) {
            this.index = index;
            this.type = -1;
            this.netResponse = netResponse;
        }

        UploadEvent(int index) {
            this.index = index;
            this.type = -4;
        }

        UploadEvent(String objId, int index, String base64Data, String objectKey, ImageSelectorActivity.Result result) {
            this.type = -3;
            this.index = index;
            this.objId = objId;
            this.objectKey = objectKey;
            this.base64Data = base64Data;
            this.result = result;
        }

        UploadEvent(String objId, int index, String base64Data, NetResponse netResponse, ImageSelectorActivity.Result result) {
            this.type = -2;
            this.index = index;
            this.objId = objId;
            this.base64Data = base64Data;
            this.netResponse = netResponse;
            this.result = result;
        }
    }

    /**
     * The message is the only detail carried; subscribers receive it as the stream's error.
     */
    public static class UploadException extends RuntimeException {
        UploadException(String message) {
            super(message);
        }
    }

    /**
     * Decodes a downsampled bitmap from path, passes it through ImageUtil.zoomBitmap with the same
     * bounds, compresses it as JPEG at quality 70 and base64-encodes it without line breaks. Any
     * exception, such as an unreadable file, returns null instead of throwing.
     */
    public String encodeBase64Thumbnail(String path, int maxWidth, int maxHeight) {
        try {
            Bitmap sampled = ImageUtil.decodeSampledBitmapFromFile(path, maxWidth, maxHeight);
            Bitmap origin = ImageUtil.zoomBitmap(sampled, maxWidth, maxHeight, false);
            Logger.d("thumbnail: " + origin.getWidth() + "x" + origin.getHeight());
            ByteArrayOutputStream boas = new ByteArrayOutputStream();
            origin.compress(Bitmap.CompressFormat.JPEG, 70, boas);
            byte[] bytes = boas.toByteArray();
            Logger.d("length: " + bytes.length);
            String base64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
            // Recycled only after compress has written its bytes, since a recycled bitmap cannot
            // be compressed.
            origin.recycle();
            boas.close();
            return base64;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * processImages calls this once per image, with imgName empty and base64 possibly null.
     */
    public interface UploadCallback {
        void onItemReady(String objId, String path, String base64, String imgName, String mediaType, String size, String extension, String digest);
    }

    public interface UploadResultCallback {
        void onUploaded(String objId, String objectKey, String domain, String base64, String mediaType, String size, String extension, String digest, int width, int height, long lastModified);
    }

    public interface SaveCallback {
        void onSubmitted(String objId, String webUrl, String base64, String imgName, String mediaType, String size, String extension, String digest);
    }
}
