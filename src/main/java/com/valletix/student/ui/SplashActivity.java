/*
 * Launch screen that asks for storage and phone-state permissions, then, on an IO thread, copies
 * bundled image-cache files from assets into the cache directory and installs a plugin from
 * assets. The single result reaches the main thread after a 600 ms delay and opens the invite
 * screen, which also opens when preloading fails. The subscription is kept so onDestroy can cancel
 * a pending result.
 */
package com.valletix.student.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.valletix.student.ui.invite.InviteActivity;
import com.jalrorix.tools.PermissionUtil;
import com.jalrorix.tools.RePluginUtil;
import com.jalrorix.util.Logger;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class SplashActivity extends AppCompatActivity {

    private Disposable disposable;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the launch only brought an existing task to the front, the app is already running,
        // so this screen closes without repeating the permission and preload steps.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        PermissionUtil.requestPermissionFirst(this, this::onWritePermissionGranted
                , android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                , android.Manifest.permission.READ_PHONE_STATE);
    }

    private void onWritePermissionGranted() {
        preloadInBackground();
        PermissionUtil.requestPermissionFirst(
                this,
                SplashActivity::logReadPermissionGranted,
                android.Manifest.permission.READ_EXTERNAL_STORAGE
        );
    }

    private static void logReadPermissionGranted() {
        Logger.i("SplashActivity", "读权限申请成功");
    }

    private void preloadInBackground() {
        // Nothing starts when the activity is already finishing, so no invite screen is opened
        // from a closing splash.
        if (isFinishing())
            return;
        // prepareResources emits one item and never completes; delay holds that item 600 ms, but
        // an error is passed on at once, so a failure opens the invite screen without the wait.
        Observable.create(this::prepareResources)
                .delay(600, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(Object o) {
                        openInviteAndFinish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.e("预加载出错: " + e.toString());
                        // A preload failure is logged but not fatal; the invite screen still
                        // opens.
                        openInviteAndFinish();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Runs on the IO scheduler; the cache copy runs before plugin installation, and the one onNext
     * marks both done. An exception thrown here reaches onError through Observable.create.
     */
    private void prepareResources(ObservableEmitter emitter) throws Exception {
        copyImageCacheFromAssets();

        //安装插件
        RePluginUtil.installPluginFromAssets(SplashActivity.this);
        emitter.onNext("");
    }

    /**
     * 将assets中image_manager_disk_cache目录下的文件拷贝到缓存目录的image_manager_disk_cache文件夹
     * 已存在的文件不再拷贝
     */
    private void copyImageCacheFromAssets() {
        try {
            // A failure to list the folder is caught below and only logged, so the splash still
            // moves on.
            String[] list = getAssets().list("image_manager_disk_cache");
            if (list != null) {
                String diskPath = getCacheDir().getAbsolutePath() + File.separator + "image_manager_disk_cache";
                File diskCacheDir = new File(diskPath);
                if (!diskCacheDir.exists()) {
                    diskCacheDir.mkdir();
                }
                for (String fileName : list) {
                    String from = "image_manager_disk_cache" + File.separator + fileName;
                    String to = diskPath + File.separator + fileName;
                    if (!new File(to).exists()) {
                        copyAssetFile(from, to);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void copyAssetFile(String from, String to) {
        InputStream is = null;
        FileOutputStream os = null;
        try {
            is = getAssets().open(from);
            os = new FileOutputStream(to);
            // Streams in 10 KiB chunks, writing only the n bytes each read returned; read gives -1
            // at the end of the asset.
            byte[] data = new byte[10 * 1024];
            int n;
            while ((n = is.read(data)) != -1) {
                os.write(data, 0, n);
            }
            os.flush();
        } catch (Exception e) {
            e.printStackTrace();
            // A partial copy would pass the existence check on later launches.
            new File(to).delete();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void openInviteAndFinish() {
        // Finishing right after the start keeps back from returning to the splash;
        // overridePendingTransition(0, 0) drops the switch animation.
        startActivity(new Intent(this, InviteActivity.class));
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing stops delivery of a result still held by the delay, so no invite screen opens
        // after this activity is gone.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }
}
