package com.jalrorix.hfx.ui;

import android.app.Activity;
import android.content.Intent;

/**
 * Picks a video's cover frame (its plain form: what it was opened with).
 */
public class CoverActivity extends ExtrasActivity {
    public static void startForResult(Activity activity, String videoId, int requestCode) {
        activity.startActivityForResult(new Intent(activity, CoverActivity.class).putExtra("videoId", videoId), requestCode);
    }

    @Override
    String screenTitle() {
        return "选择封面";
    }
}
