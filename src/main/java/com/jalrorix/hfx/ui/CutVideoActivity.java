package com.jalrorix.hfx.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Cuts a chosen video for a work (its plain form: what it was opened with).
 */
public class CutVideoActivity extends ExtrasActivity {
    public static void a(Activity activity, Uri uri, String path, String workId) {
        activity.startActivity(new Intent(activity, CutVideoActivity.class).setData(uri).putExtra("path", path).putExtra("workId", workId));
    }

    @Override
    String screenTitle() {
        return "剪辑视频";
    }
}
