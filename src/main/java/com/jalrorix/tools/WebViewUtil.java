package com.jalrorix.tools;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.alibaba.android.arouter.launcher.ARouter;
import com.valletix.student.util.AppHelper;

/**
 * Opens web pages in the app's page screen (/jalrorix/openBaseWebView): one page, or tabs.
 */
public class WebViewUtil {
    private static final String PAGE = "/jalrorix/openBaseWebView";

    public static void openView(String url) {
        ARouter.getInstance().build(PAGE).withString("url", url).navigation();
    }

    /**
     * One page with its template ("fullscreen", "search", "fullscreen_notitle" or the default),
     * its name, the page it came from (its name and its address as referer), whether the screen
     * stays on (keepLight not 0) and at what brightness (0 the system's, else percent).
     */
    public static void openView(String url, String template, float ratio, String viewName, String pageKey,
                                String referer, int keepLight, int lightness, boolean needCapture) {
        ARouter.getInstance().build(PAGE)
                .withString("url", url)
                .withString("template", template)
                .withFloat("template_ratio", ratio)
                .withString("view_name", viewName)
                .withString("parent_view_name", pageKey)
                .withString("referer", referer)
                .withInt("keep_light", keepLight)
                .withInt("lightness", lightness)
                .withBoolean("need_capture", needCapture)
                .navigation();
    }

    /**
     * Pages as tabs, the one at selectIndex shown first; they take the default template.
     */
    public static void openTabsView(String pageKey, String referer, String[] urls, String[] viewNames, String[] titles,
                                    int selectIndex, boolean needCapture) {
        Bundle tabs = new Bundle();
        tabs.putStringArray("urls", urls);
        tabs.putStringArray("view_names", viewNames);
        tabs.putStringArray("titles", titles);
        tabs.putStringArray("templates", new String[urls.length]);
        ARouter.getInstance().build(PAGE)
                .with(tabs)
                .withInt("select_index", selectIndex)
                .withString("parent_view_name", pageKey)
                .withString("referer", referer)
                .withBoolean("need_capture", needCapture)
                .navigation();
    }

    /**
     * The pad's settings.
     */
    public static void openSettings() {
        AppHelper.getApp().startActivity(new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
