package com.jalrorix.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class Utils {

    public static void toast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static String format(String format, Object... args) {
        return String.format(Locale.getDefault(), format, args);
    }

    /**
     * The school API's host root, https://{env}; callers add the path.
     */
    public static String getBaseUrl(Context context) {
        return "https://" + PreferenceUtil.getEnv(context);
    }

    /**
     * The manifest's versionName, or "" when the package can't be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * A length in pixels as scaled pixels, for text sizes.
     */
    public static int px2sp(Context context, int px) {
        return (int) (px / context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }
    /**
     * The manifest's versionCode, or 0 when the package can't be read.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * A tablet is a screen whose smallest width is at least 600 dp.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The screen's width, {in dp, in pixels}.
     */
    public static int[] getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{(int) (metrics.widthPixels / metrics.density), metrics.widthPixels};
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * The id of the user logged in on this pad, or "" when none is.
     */
    public static String getLoginUserId(Context context) {
        long id = PreferenceUtil.getLongLoginUserId(context);
        return id > 0 ? String.valueOf(id) : "";
    }

    /**
     * What a web page may know of the app and the pad, as JSON.
     */
    public static String getSystemMessage(Context context) {
        JsonObject info = new JsonObject();
        info.addProperty("app", context.getPackageName());
        info.addProperty("version", getVersionName(context));
        info.addProperty("os", "android");
        info.addProperty("os_version", Build.VERSION.RELEASE);
        info.addProperty("model", Build.MODEL);
        info.addProperty("device_id", new DeviceUuidFactory(context).getDeviceUuid().toString());
        info.addProperty("user_id", getLoginUserId(context));
        info.addProperty("tablet", isTablet(context));
        info.addProperty("network", NetworkUtil.isWiFi(context) ? "wifi" : NetworkUtil.isNetworkConnected(context) ? "mobile" : "none");
        return info.toString();
    }

    /**
     * At most two decimals: 12.5 is "12.5", 3 is "3".
     */
    public static String formatFloatString(float value) {
        String text = String.format(Locale.US, "%.2f", value);
        return text.replaceAll("\\.?0+$", "");
    }

    /**
     * A time in ms as "m:ss", or "h:mm:ss" from an hour on.
     */
    public static String makeTimeString(int millis) {
        int seconds = millis / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatCurrentTime() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
    }

    public static boolean checkIsX86() {
        return Build.SUPPORTED_ABIS.length > 0 && Build.SUPPORTED_ABIS[0].startsWith("x86");
    }

    public static boolean checkSupportV7a() {
        return Arrays.asList(Build.SUPPORTED_ABIS).contains("armeabi-v7a");
    }

    /**
     * A byte count as text, e.g. "1.5GB", "300.0MB".
     */
    public static String formatLengthString(long length) {
        if (length >= 1024L * 1024 * 1024) {
            return format("%.1fGB", length / (1024f * 1024 * 1024));
        }
        if (length >= 1024L * 1024) {
            return format("%.1fMB", length / (1024f * 1024));
        }
        return format("%.1fKB", length / 1024f);
    }

    /**
     * A size text of formatLengthString ("1.5GB", "300.0MB", "20.0KB") in MB, e.g. "1536.0"; a
     * text of another form is given back as it is.
     */
    public static String formatLengthM(String length) {
        if (length == null || !length.matches("[\\d.]+[KMG]B")) {
            return length;
        }
        double value = Double.parseDouble(length.substring(0, length.length() - 2));
        int unit = "KMG".indexOf(length.charAt(length.length() - 2));
        return format("%.1f", value * Math.pow(1024, unit - 1));
    }

    /**
     * The time of a moment in the pattern, e.g. "HH:mm", in the local time zone.
     */
    public static String timeFormat(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(millis);
    }

    /**
     * The time left until a start as "HH:mm:ss".
     */
    public static String formatCountDownTime(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
