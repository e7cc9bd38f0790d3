/*
 * Builds, in code, a vertical list of five device checks, each line showing the check's name and
 * 正常 or 异常, computed once in onCreate. Network comes from NetworkUtil; camera, microphone and
 * speaker come from the PackageManager's declared system features; storage comes from the free
 * bytes on the volume of the app's files directory.
 */
package com.jalrorix.wangxiao.detect;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.StatFs;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrorix.util.NetworkUtil;

/**
 * Checks the pad before a class: network, camera, microphone, speaker and free storage, each
 * shown as 正常 or 异常.
 */
public class DetectionActivity extends AppCompatActivity {
    /**
     * 200 MiB, that is 200 × 1024 × 1024 = 209,715,200 bytes; storage passes at or above it.
     */
    private static final long MIN_FREE_BYTES = 200L * 1024 * 1024;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("设备检测");
        root.addView(title);
        PackageManager pm = getPackageManager();
        StatFs stat = new StatFs(getFilesDir().getPath());
        addLine(root, "网络", NetworkUtil.isNetworkConnected(this));
        // System features report the hardware the device declares, not whether it works or whether
        // permission is granted.
        addLine(root, "摄像头", pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY));
        addLine(root, "麦克风", pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE));
        addLine(root, "扬声器", pm.hasSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT));
        // getAvailableBytes counts the space usable by apps on the volume that holds getFilesDir.
        addLine(root, "存储空间", stat.getAvailableBytes() >= MIN_FREE_BYTES);
        setContentView(root);
    }

    private void addLine(LinearLayout root, String name, boolean ok) {
        TextView line = new TextView(this);
        line.setText(name + "：" + (ok ? "正常" : "异常"));
        root.addView(line);
    }
}
