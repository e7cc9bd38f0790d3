package com.jalrorix.wangxiao.util;

import java.util.Locale;

public class WxUtils {
    /**
     * Turns on the debug-only wiring (the spinner's focus link).
     */
    public static boolean DEBUG = false;

    public static String format(String format, Object... args) {
        return String.format(Locale.getDefault(), format, args);
    }
}
