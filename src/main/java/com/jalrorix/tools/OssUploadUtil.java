package com.jalrorix.tools;

import android.content.Context;

import com.jalrorix.commonlib.event.OssEvent;
import com.jalrorix.commonlib.model.OssToken;
import com.jalrorix.util.network.ProgressRequestBody;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads a file to the object store the token names (PUT https://bucket.endpoint/objectKey),
 * with the token's security token. The token's file and key are read when the upload starts.
 */
public class OssUploadUtil {
    private static final OkHttpClient client = new OkHttpClient();

    public static Flowable<OssEvent> getOssObservable(Context context, OssToken token) {
        return Flowable.create(emitter -> {
            RequestBody file = RequestBody.create(MediaType.parse("application/octet-stream"), token.uploadFile);
            RequestBody body = new ProgressRequestBody(file, (current, total) ->
                    emitter.onNext(new OssEvent(OssEvent.OssEventType.PROGRESS, current, total, token.objectKey)));
            Request request = new Request.Builder()
                    .url("https://" + token.bucket + "." + token.endpoint + "/" + token.objectKey)
                    .header("x-oss-security-token", token.security_token == null ? "" : token.security_token)
                    .put(body)
                    .build();
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    throw new java.io.IOException("OSS 上传失败：" + response.code());
                }
            }
            emitter.onNext(new OssEvent(OssEvent.OssEventType.RESULT, token.uploadFile.length(), token.uploadFile.length(), token.objectKey));
            emitter.onComplete();
        }, BackpressureStrategy.BUFFER);
    }
}
