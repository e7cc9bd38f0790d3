/*
 * Provides static getter and setter pairs over named preference files, each reached through
 * PreferenceUtil.get(context).getSP(name). A getter and its setter must use the same file name and
 * key to see each other's data. Every write ends in apply(). Some keys are built from parts:
 * product, user and device joined by underscores, or the logged-in user id placed in a format
 * string. The grade item and the progress maps are stored as Gson JSON strings. A missing value
 * gives a default: empty string, false, 0, a caller-supplied default, or null for the JSON-backed
 * values.
 */
package com.valletix.student.util;

import android.content.Context;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.jalrorix.commonlib.model.SysConfig;
import com.jalrorix.util.PreferenceUtil;
import com.jalrorix.util.Utils;

import java.util.HashMap;

@Keep
public class JalrorixPreferenceUtil {
    private static final String TAG = "PreferenceUtil";
    private static final String USER_AUTH = "user_auth";
    private static final String USER_SIGN_SP = "user_sign_sp";

    public static final String PREF_IS_DETECT = "is_detect";
    public static final String PREF_EXPIRE_TIME = "expire_time";
    public static final String PREF_USER_PHONE = "user_phone";
    public static final String PREF_WEB_BG_COLOR = "web_bg_color";
    public static final String PREF_PROVINCE = "user_province";
    public static final String PREF_CITY = "user_city";
    public static final String PREF_STREET = "user_street";
    public static final String PREF_LO = "user_longitude";
    public static final String PREF_LA = "user_latitude";
    public static final String PREF_RECORDS = "user_records";
    public static final String PREF_SIGN_TIME = "app_sign_time_";
    public static final String PREF_SIGN_NOTIFY_TIME = "sign_notify_time";
    public static final String PREF_SHOW_CHECK_TIME = "show_check_time";
    public static final String PREF_CACHE_SIZE = "cache_size";
    public static final String PREF_USER_INFO = "user_info";

    public static final String SHOW_FACE_GUIDE = "show_face_guide";

    public static final String PREF_NO_DISTURB = "pref_no_disturb";
    public static final String PREF_NO_DISTURB_FROM = "no_disturb_from";
    public static final String PREF_NO_DISTURB_TO = "no_disturb_to";
    public static final String PREF_SAFE_BRIGHTNESS_START = "safe_brightness_start";
    public static final String PREF_SAFE_BRIGHTNESS_END = "safe_brightness_end";

    public static final int DEFAULT_NO_DISTURB_FROM = 23;
    public static final int DEFAULT_NO_DISTURB_TO = 7;
    public static final int DEFAULT_SAFE_BRIGHTNESS_START = 4;
    public static final int DEFAULT_SAFE_BRIGHTNESS_END = 6;

    public static final String VIDEO_PROGRESS = "video_progress";

    public static final String ACTUAL_WATCH_PROGRESS = "actual_watch_progress_app2";

    /**
     * Pages default to enabled, so an unknown pageName reads true until setPageEnable stores false
     * for it.
     */
    public static boolean getPageEnable(Context context, String pageName){
        return PreferenceUtil.get(context).getSP("page_state").getBoolean(pageName, true);
    }

    public static void setPageEnable(Context context, String pageName, boolean enable){
        PreferenceUtil.get(context).getSP("page_state").edit().putBoolean(pageName, enable).apply();
    }


    /**
     * The key is productName_userId_device, e.g. ("a", "42", "pad") gives "a_42_pad". Returns an
     * empty string when no token was saved under that key.
     */
    public static String getAccessToken(Context context, String productName, String userId, String device) {
        return PreferenceUtil.get(context).getSP("access_token").getString(productName + "_" + userId + "_" + device, "");
    }

    /**
     * The file and the key share the same name. Returns an empty string when nothing is stored.
     */
    public static String getPushTagJson(Context context) {
        return PreferenceUtil.get(context).getSP("PUSH_TAG_JSON").getString("PUSH_TAG_JSON", "");
    }

    public static void setPushTagJson(Context context, String tagJson) {
        PreferenceUtil.get(context).getSP("PUSH_TAG_JSON").edit().putString("PUSH_TAG_JSON", tagJson).apply();
    }

    /**
     * Must receive the same three parts, in the same order, as getAccessToken for the token to be
     * found again.
     */
    public static void saveAccessToken(Context context, String productName, String userId, String device, String params) {
        PreferenceUtil.get(context).getSP("access_token").edit().putString(productName + "_" + userId + "_" + device, params).apply();
    }

    /**
     * 通知设置
     */
    public static boolean getAppPush(Context context, String name) {
        // Any notification name not yet set reads as disabled.
        return PreferenceUtil.get(context).getSP("app_push").getBoolean(name, false);
    }

    public static void setAppPush(Context context, String name, boolean enable) {
        PreferenceUtil.get(context).getSP("app_push").edit().putBoolean(name, enable).apply();
    }

    /**
     * Error messages live in their own file, apart from tokens, but use the same
     * productName_userID_human key shape.
     */
    public static String getAccessTokenError(Context context, String productName, String userID, String human) {
        return PreferenceUtil.get(context).getSP("access_token_errmsg").getString(productName + "_" + userID + "_" + human, "");
    }

    public static void saveAccessTokenError(Context context, String productName, String userID, String human, String params) {
        PreferenceUtil.get(context).getSP("access_token_errmsg").edit().putString(productName + "_" + userID + "_" + human, params).apply();
    }

    /**
     * The key is "notification_" plus the id, e.g. 5 gives "notification_5". The count defaults to
     * 0.
     */
    public static int getNotificationNumber(Context context, int productId) {
        return PreferenceUtil.get(context).getSP("notification_number").getInt("notification_" + productId, 0);
    }

    public static void saveNotificationNumber(Context context, int productId, int number) {
        PreferenceUtil.get(context).getSP("notification_number").edit().putInt("notification_" + productId, number).apply();
    }

    /**
     * The key is userId followed by "_userAuth". saveUserAuth stores its userName argument under
     * that key.
     */
    public static String getUserAuth(Context context, String userId) {
        return PreferenceUtil.get(context).getSP(USER_AUTH).getString(userId + "_userAuth", "");
    }

    public static void saveUserAuth(Context context, String userId, String userName) {
        PreferenceUtil.get(context).getSP(USER_AUTH).edit().putString(userId + "_userAuth", userName).apply();
    }

    public static String getSelectGrade(Context context, String defaultGrade){
        // Returns the caller's defaultGrade whenever the key is absent.
        return PreferenceUtil.get(context).getSP("sp_select_grade").getString("select_grade_key", defaultGrade);
    }

    /**
     * Each guide flag has its own file and key and reads false until its setter stores true.
     */
    public static boolean getGuideSelectedBooks(Context context){
        return PreferenceUtil.get(context).getSP("sp_select_book").getBoolean("sp_select_book_key", false);
    }

    public static void setGuideSelectedBooks(Context context, boolean select){
        PreferenceUtil.get(context).getSP("sp_select_book").edit().putBoolean("sp_select_book_key", select).apply();
    }

    public static boolean getGuidePme(Context context){
        return PreferenceUtil.get(context).getSP("sp_pme").getBoolean("sp_pme_key", false);
    }

    public static void setGuidePme(Context context, boolean select){
        PreferenceUtil.get(context).getSP("sp_pme").edit().putBoolean("sp_pme_key", select).apply();
    }

    public static boolean getGuideFist(Context context){
        return PreferenceUtil.get(context).getSP("sp_guide_first").getBoolean("sp_guide_first_key", false);
    }

    public static void setGuideFist(Context context, boolean select){
        PreferenceUtil.get(context).getSP("sp_guide_first").edit().putBoolean("sp_guide_first_key", select).apply();
    }

    /**
     * A null or empty stored string gives null without calling Gson. Any other string is parsed as
     * a GradeItem.
     */
    public static SysConfig.GradeItem getSelectGradeItem(Context context){
        String gradeItemStr = PreferenceUtil.get(context).getSP("sp_select_grade_item").getString("sp_select_grade_item", null);
        SysConfig.GradeItem gradeItem = null;
        if (!TextUtils.isEmpty(gradeItemStr)){
            gradeItem = new Gson().fromJson(gradeItemStr, SysConfig.GradeItem.class);
        }
        return gradeItem;
    }

    public static void saveSelectGradeItem(Context context, SysConfig.GradeItem gradeItem){
        // Saving null makes Gson write the text "null", which reading later parses back to null.
        String gradeItemStr = new Gson().toJson(gradeItem);
        PreferenceUtil.get(context).getSP("sp_select_grade_item").edit().putString("sp_select_grade_item", gradeItemStr).apply();
    }


    public static String getSignTime(Context context) {
        // The key includes the logged-in user id, e.g. user 42 gives "sp_user_sign_time_42". Each
        // user therefore keeps a separate sign time, and the value read depends on who is logged
        // in.
        return PreferenceUtil.get(context).getSP(USER_SIGN_SP).getString(Utils.format("sp_user_sign_time_%s",  Utils.getLoginUserId(context)), "");
    }

    public static void saveSignTime(Context context, String date) {
        PreferenceUtil.get(context).getSP(USER_SIGN_SP).edit()
                .putString(Utils.format("sp_user_sign_time_%s",  Utils.getLoginUserId(context)), date).apply();
    }

    public static void saveRequestSignTime(Context context, String date) {
        // Uses its own per-user key, separate from the sign time, in the same sign file.
        PreferenceUtil.get(context).getSP(USER_SIGN_SP).edit()
                .putString(Utils.format("user_sign_request_time_%s",  Utils.getLoginUserId(context)), date).apply();
    }

    public static String getRequestSignTime(Context context) {
        return PreferenceUtil.get(context).getSP(USER_SIGN_SP).getString(Utils.format("user_sign_request_time_%s",  Utils.getLoginUserId(context)), "");
    }

    // String_sp_user_unlogin_notice_time
    public static void saveUnLoginDialogTime(Context context, String date) {
        // This key has no user id, so one value is shared by every user.
        PreferenceUtil.get(context).getSP(USER_SIGN_SP).edit()
                .putString("sp_user_unlogin_notice_time", date).apply();
    }

    public static String getUnLoginDialogTime(Context context) {
        return PreferenceUtil.get(context).getSP(USER_SIGN_SP).getString("sp_user_unlogin_notice_time", "");
    }

    /**
     * 记录app从后台到前台的时间
     */
    public static void saveAppLastForeTime(Context context, String date) {
        // Holds a single app-wide value stored beside the per-user sign data. The date is kept as
        // the caller's string, unparsed.
        PreferenceUtil.get(context).getSP(USER_SIGN_SP).edit()
                .putString("sp_app_last_fore_time", date).apply();
    }

    public static String getAppLastForeTime(Context context) {
        return PreferenceUtil.get(context).getSP(USER_SIGN_SP).getString("sp_app_last_fore_time", "");
    }

    @SuppressWarnings("unchecked")
    public static HashMap<String, Double> getVideoProgress(Context context) {
        // The whole map is kept as one JSON string. Returns null, not an empty map, when nothing
        // has been saved.
        String videoProgressMap = PreferenceUtil.get(context).getSP(VIDEO_PROGRESS).getString(VIDEO_PROGRESS, null);
        HashMap<String, Double> progress = null;
        if (videoProgressMap != null) {
            // Parsing into a raw HashMap leaves value types to Gson's defaults, under which JSON
            // numbers become Double.
            progress = new Gson().fromJson(videoProgressMap, HashMap.class);
        }
        return progress;
    }

    public static void setVideoProgress(Context context, HashMap<String, Double> progress) {
        // Rewrites the entire stored map on each call, so an entry missing from the given map
        // disappears from storage.
        String videoProgressMap = new Gson().toJson(progress);
        PreferenceUtil.get(context).getSP(VIDEO_PROGRESS).edit().putString(VIDEO_PROGRESS, videoProgressMap).apply();
    }

    @SuppressWarnings("unchecked")
    public static HashMap<String, String> getActualWatchProgress(Context context) {
        // Uses the same JSON scheme as the video progress map, but under its own file and key. A
        // null result means nothing is stored.
        String watchProgressMap = PreferenceUtil.get(context).getSP(ACTUAL_WATCH_PROGRESS).getString(ACTUAL_WATCH_PROGRESS, null);
        HashMap<String, String> progress = null;
        if (watchProgressMap != null) {
            progress = new Gson().fromJson(watchProgressMap, HashMap.class);
        }
        return progress;
    }

    public static void setActualWatchProgress(Context context, HashMap<String, String> progress) {
        // Replaces the whole stored map, as setVideoProgress does.
        String watchProgressMap = new Gson().toJson(progress);
        PreferenceUtil.get(context).getSP(ACTUAL_WATCH_PROGRESS).edit().putString(ACTUAL_WATCH_PROGRESS, watchProgressMap).apply();
    }
}
