/*
 * Dialog button handler that only finishes the activity given at construction, ignores which
 * button was pressed, and records no result.
 */
package com.valbedor.facekey.other;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * activity退出
 */
public class FinishClickListener implements DialogInterface.OnClickListener {

    private final Activity activity;

    public FinishClickListener(Activity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
