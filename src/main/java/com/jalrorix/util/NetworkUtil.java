package com.jalrorix.util;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

public class NetworkUtil {

    /**
     * Puts the stored session id into the shared cookie store for the url's host, so the next
     * API request and the web pages on that host carry the session.
     */
    public static void syncCookie(Context context, String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(url, "sessionid=" + PreferenceUtil.getSessionId(context));
        cookieManager.flush();
    }

    public static String getDefaultUserAgent(Context context) {
        return WebSettings.getDefaultUserAgent(context);
    }
}
