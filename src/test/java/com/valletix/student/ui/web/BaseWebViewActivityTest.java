/*
 * Opens web pages in BaseWebViewActivity and drives them through the same JavaScript bridge a page
 * uses, checking tabs, tab read counts and view options. openPage, call and lastAnswer are static
 * so that AppActionTest and ImageUploadTest can reuse them. openPage starts a page the way the
 * app's menus do, call posts a JSON command to the bridge object named jalrorix, and lastAnswer
 * reads the last script the app evaluated in the WebView, which is where replies to the page
 * appear.
 */
package com.valletix.student.ui.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalrorix.commonlib.fragment.AbsWebViewFragment;
import com.jalrorix.tools.WebViewUtil;
import com.valletix.student.Pad;
import com.valletix.student.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseWebViewActivityTest {
    /**
     * A lesson ranking page whose URL is expected back as the referer of views it opens.
     */
    static final String PAGE = "https://web.app.example/lesson/rank?schedule_id=50101";

    @After
    public void tearDown() throws Exception {
        Pad.endProcess();
    }

    static WebView webView(AbsWebViewFragment fragment) {
        // The WebView is looked up inside the fragment's view, so the fragment's view must already
        // be created.
        return fragment.getView().findViewById(R.id.web_view);
    }

    /** Calls the page's bridge as the page does; returns its answer. */
    public static String call(SimpleWebViewActivity activity, String json) {
        // Robolectric's WebView shadow keeps the objects added by addJavascriptInterface, so the
        // bridge can be called directly without running any page script.
        Object bridge = shadowOf(webView(activity.getWebFragment())).getJavascriptInterface("jalrorix");
        String answer = ((AbsWebViewFragment.Bridge) bridge).postMessage(json);
        Pad.waitUntil("the main thread", () -> true);
        return answer;
    }

    /** What the app last said into the page. */
    static String lastAnswer(SimpleWebViewActivity activity) {
        // Null until the app has evaluated a script in this WebView.
        return shadowOf(webView(activity.getWebFragment())).getLastEvaluatedJavascript();
    }

    /** Opens one page with WebViewUtil, as the app's menus do. */
    public static BaseWebViewActivity openPage(String url) throws ClassNotFoundException {
        WebViewUtil.openView(url);
        return Pad.openNext();
    }

    private static List<String> segments(BaseWebViewActivity activity) {
        ViewGroup segments = activity.findViewById(R.id.segment_control);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < segments.getChildCount(); i++) {
            // Each child of segment_control is cast to TextView; a label with a read count reads
            // like "全校 3".
            texts.add(((TextView) segments.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    @Test
    public void aPageOpensTabsThatShowTheirReadNumbersAndClose() throws Exception {
        BaseWebViewActivity page = openPage(PAGE);
        assertEquals(PAGE, shadowOf(webView(page.getWebFragment())).getLastLoadedUrl());

        String school = "https://web.app.example/lesson/rank?scope=school";
        // selectindex 1 picks the second item, so the school tab is shown first and its URL is
        // loaded.
        call(page, "{\"command\":\"openview\",\"tabs\":{\"selectindex\":1,\"items\":["
                + "{\"url\":\"https://web.app.example/lesson/rank?scope=class\",\"title\":\"本班\",\"view_name\":\"rank_class\"},"
                + "{\"url\":\"" + school + "\",\"title\":\"全校\",\"view_name\":\"rank_school\"}]}}");
        BaseWebViewActivity tabs = Pad.openNext();
        assertEquals(PAGE, tabs.getIntent().getStringExtra("referer"));
        assertEquals(List.of("本班", "全校"), segments(tabs));
        AbsWebViewFragment shown = tabs.getWebFragment();
        assertEquals("rank_school", shown.getViewName());
        assertEquals(school, shadowOf(webView(shown)).getLastLoadedUrl());
        // The shown tab is told it resumed through onAppMessage with a viewstate command.
        assertEquals("onAppMessage({\"command\":\"viewstate\",\"state\":\"resume\"})", lastAnswer(tabs));

        ((ViewGroup) tabs.findViewById(R.id.segment_control)).getChildAt(0).performClick();
        Pad.waitUntil("the first tab", () -> "rank_class".equals(tabs.getWebFragment().getViewName()));
        // The school fragment that was shown received a pause viewstate when the first tab took
        // over.
        assertTrue(shadowOf(webView(shown)).getLastEvaluatedJavascript().contains("\"pause\""));

        call(tabs, "{\"command\":\"settabread\",\"value_dict\":{\"rank_school\":3}}");
        // settabread keys its counts by view_name. The count 3 for rank_school is appended to that
        // label after a space, and the other label stays as it was.
        assertEquals(List.of("本班", "全校 3"), segments(tabs));

        call(tabs, "{\"command\":\"closetabs\",\"view_name\":\"rank_school\"}");
        // closetabs finishes the tabs activity, while the page that opened it stays open.
        assertTrue(tabs.isFinishing());
        assertTrue(!page.isFinishing());
    }

    @Test
    public void aViewOpensWithItsTemplateLightAndName() throws Exception {
        BaseWebViewActivity page = openPage(PAGE);
        // lighteness is spelled as the page sends it, and the app passes it on as the lightness
        // extra.
        call(page, "{\"command\":\"openview\",\"url\":\"https://web.app.example/lesson/video\",\"template\":\"fullscreen\","
                + "\"view_name\":\"video\",\"keeplight\":1,\"lighteness\":60}");
        Intent next = Pad.nextStartedPeek();
        assertEquals(1, next.getIntExtra("keep_light", 0));
        assertEquals(60, next.getIntExtra("lightness", 0));
        BaseWebViewActivity video = Pad.openNext();
        // A lightness of 60 becomes a window brightness of 60 / 100 = 0.6.
        assertEquals(0.6f, video.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals("video", video.getWebFragment().getViewName());
        // The fullscreen template gives this view a dark status bar.
        assertTrue(video.getWebFragment().shouldDisplayDarkStatusBar());

        call(video, "{\"command\":\"closeview\",\"view_name\":\"video\"}");
        assertTrue(video.isFinishing());
        // back sent from the original page finishes that page as well.
        call(page, "{\"command\":\"back\"}");
        assertTrue(page.isFinishing());
    }
}
