package com.jalrorix.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, in one SharedPreferences file.
 */
public class PreferenceUtil {
    private static final String FILE = "jalrorix_pref";
    private static final String KEY_ENV = "env";
    private static final String KEY_SESSION_ID = "sessionid";
    private static final String DEFAULT_ENV = "school.example";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * The API host, such as "school.example".
     */
    public static String getEnv(Context context) {
        return sp(context).getString(KEY_ENV, DEFAULT_ENV);
    }

    public static void setSessionId(Context context, String sessionId) {
        sp(context).edit().putString(KEY_SESSION_ID, sessionId).apply();
    }

    public static String getSessionId(Context context) {
        return sp(context).getString(KEY_SESSION_ID, "");
    }
}
