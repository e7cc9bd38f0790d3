/*
 * Reads and writes the app's settings in one private preferences file, and every static method
 * opens that file anew through sp. The fixed keys cover the API host, session id, login user id,
 * cache-server account and per-user unread counts; the getSharePref and setSharePref overloads
 * serve any caller's key. Setters use apply, so a new value is seen at once by later reads while
 * the disk write happens in the background. An instance, made only by get, just opens other named
 * preference files.
 */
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
    private static final String KEY_LOGIN_USER_ID = "login_user_id";
    /**
     * getEnv falls back to this when no host is stored, and Utils builds the base URL from it.
     */
    private static final String DEFAULT_ENV = "school.example";
    private static final String KEY_FTP_USER = "ftp_user";
    private static final String KEY_FTP_PASSWORD = "ftp_password";

    /**
     * Android keeps one SharedPreferences object per file name in the process, so opening the file
     * on each call still shares one state.
     */
    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * The API host, such as "school.example".
     */
    public static String getEnv(Context context) {
        return sp(context).getString(KEY_ENV, DEFAULT_ENV);
    }

    /**
     * The account of the pads' video cache server (the assistant's pad serves, the others fetch).
     */
    public static String getFtpUser(Context context) {
        return sp(context).getString(KEY_FTP_USER, "admin");
    }

    public static String getFtpPassword(Context context) {
        return sp(context).getString(KEY_FTP_PASSWORD, "123456");
    }

    public static void setSessionId(Context context, String sessionId) {
        sp(context).edit().putString(KEY_SESSION_ID, sessionId).apply();
    }

    public static String getSessionId(Context context) {
        // Gives "" rather than null when no session is stored, so callers can join it into text
        // without a null check.
        return sp(context).getString(KEY_SESSION_ID, "");
    }

    /**
     * These overloads share one key space with the fixed keys above, so a caller's key such as
     * "env" reads or overwrites those settings. Reading a key with a type other than the stored
     * one throws ClassCastException.
     */
    public static boolean getSharePref(Context context, String key, boolean defValue) {
        return sp(context).getBoolean(key, defValue);
    }

    public static String getSharePref(Context context, String key, String defValue) {
        return sp(context).getString(key, defValue);
    }

    public static int getSharePref(Context context, String key, int defValue) {
        return sp(context).getInt(key, defValue);
    }

    public static void setSharePref(Context context, String key, boolean value) {
        sp(context).edit().putBoolean(key, value).apply();
    }

    public static void setSharePref(Context context, String key, String value) {
        sp(context).edit().putString(key, value).apply();
    }

    public static void setSharePref(Context context, String key, int value) {
        sp(context).edit().putInt(key, value).apply();
    }

    /**
     * The logged-in user's id; -1 when no one is logged in.
     */
    public static void setLongLoginUserId(Context context, long userId) {
        sp(context).edit().putLong(KEY_LOGIN_USER_ID, userId).apply();
    }

    public static long getLongLoginUserId(Context context) {
        // Utils.getLoginUserId treats any value up to 0 as nobody, not only -1.
        return sp(context).getLong(KEY_LOGIN_USER_ID, -1);
    }

    /**
     * The unread messages of customer service, of the user's chats and of one chat group, counted
     * per user.
     */
    public static int getUnreadKefuMsg(Context context, String userId) {
        // The key joins a prefix and the ids: group 7 and user 42 give "unread_im_grp_7_42". With
        // no stored count the result is 0.
        return sp(context).getInt("unread_kefu_" + userId, 0);
    }

    public static int getUnreadImMsg(Context context, String userId) {
        return sp(context).getInt("unread_im_" + userId, 0);
    }

    public static int getUnreadImGroupMsg(Context context, String groupId, String userId) {
        return sp(context).getInt("unread_im_grp_" + groupId + "_" + userId, 0);
    }

    /**
     * The app's other settings files, by name.
     */
    public static PreferenceUtil get(Context context) {
        // Holds only the application context, so the object keeps no activity alive.
        return new PreferenceUtil(context.getApplicationContext());
    }

    private final Context context;

    private PreferenceUtil(Context context) {
        this.context = context;
    }

    public SharedPreferences getSP(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
