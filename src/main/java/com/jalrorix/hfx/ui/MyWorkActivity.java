package com.jalrorix.hfx.ui;

import android.app.Activity;
import android.content.Intent;

/**
 * The user's works (its plain form: what it was opened with).
 */
public class MyWorkActivity extends ExtrasActivity {
    public static void a(Activity activity, int from) {
        activity.startActivity(new Intent(activity, MyWorkActivity.class).putExtra("from", from));
    }

    @Override
    String screenTitle() {
        return "我的作品";
    }
}
