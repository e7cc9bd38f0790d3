package com.jalrorix.hfx.ui;

import android.app.Activity;
import android.content.Intent;

/**
 * Records a story's audio for a work (its plain form: what it was opened with).
 */
public class StoryRecordActivity extends ExtrasActivity {
    public static void a(Activity activity, String workId) {
        activity.startActivity(new Intent(activity, StoryRecordActivity.class).putExtra("workId", workId));
    }

    @Override
    String screenTitle() {
        return "录制故事";
    }
}
