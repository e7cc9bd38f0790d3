/*
 * Stand-in for Umeng analytics' MobclickAgent (a vendor repository, not served): an error report
 * goes to the log instead of the analytics service.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    public static void reportError(Context context, Throwable e) {
        Log.e("MobclickAgent", "reportError", e);
    }
}
