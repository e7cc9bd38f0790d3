/*
 * Wraps one upload in a Flowable: nothing happens until subscription, then a fresh client sends
 * the file, progress callbacks become PROGRESS events, and success becomes one RESULT event
 * followed by completion, while failure becomes an error. Events arrive on the SDK's callback
 * threads, so subscribers need their own observeOn for UI work.
 */
package com.jalrorix.tools;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.jalrorix.commonlib.event.OssEvent;
import com.jalrorix.commonlib.model.OssToken;

import java.io.IOException;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;

/**
 * Uploads the token's file to its object key in the token's bucket and endpoint with the OSS SDK,
 * signed with the token's STS credentials. The token's file and key are read when the upload
 * starts; cancelling the subscription cancels the upload.
 */
public class OssUploadUtil {

    public static Flowable<OssEvent> getOssObservable(Context context, OssToken token) {
        // BUFFER keeps every progress event for a slow subscriber rather than dropping them or
        // failing.
        return Flowable.create(source -> {
            // Serialized because progress and completion callbacks may come from different SDK
            // threads, and an emitter must not be called concurrently.
            FlowableEmitter<OssEvent> emitter = source.serialize();
            ClientConfiguration conf = new ClientConfiguration();
            conf.setHttpDnsEnable(false);
            OSSClient oss = new OSSClient(context.getApplicationContext(), token.endpoint,
                    new OSSStsTokenCredentialProvider(token.access_key_id, token.access_key_secret, token.security_token), conf);
            PutObjectRequest put = new PutObjectRequest(token.bucket, token.objectKey, token.uploadFile.getAbsolutePath());
            put.setProgressCallback((request, current, total) ->
                    emitter.onNext(new OssEvent(OssEvent.OssEventType.PROGRESS, current, total, token.objectKey)));
            OSSAsyncTask<PutObjectResult> task = oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                @Override
                public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                    // The RESULT event reports the file's length as both current and total, so a
                    // progress bar reads full; a 2048-byte file gives 2048/2048.
                    long length = token.uploadFile.length();
                    emitter.onNext(new OssEvent(OssEvent.OssEventType.RESULT, length, length, token.objectKey));
                    emitter.onComplete();
                }

                @Override
                public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                    // tryOnError drops a failure that comes after the subscriber cancelled, rather
                    // than passing it to RxJava's global error handler; a service error is wrapped
                    // with its error code, otherwise the client exception passes as is.
                    emitter.tryOnError(serviceException != null
                            ? new IOException("OSS 上传失败：" + serviceException.getErrorCode(), serviceException)
                            : clientException);
                }
            });
            emitter.setCancellable(task::cancel);
        }, BackpressureStrategy.BUFFER);
    }
}
