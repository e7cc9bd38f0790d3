package com.jalrorix.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import java.text.SimpleDateFormat;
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
