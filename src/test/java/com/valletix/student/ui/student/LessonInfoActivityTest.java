/*
 * Builds a lesson's intent from four menus, each with a name, a group and a page URL, and opens it
 * on two screens. On a pad, LessonInfoActivity keeps a list of menu groups beside a pager of web
 * pages; the test checks which page a chosen title selects and that a pause and resume brings the
 * score text up to date. On a phone, LessonInfoActivity2 lists the menus, and a tapped row opens
 * BaseWebViewActivity on that menu's URL.
 */
package com.valletix.student.ui.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.jalrorix.commonlib.event.MedalEvent;
import com.jalrorix.commonlib.fragment.AbsWebViewFragment;
import com.jalrorix.commonlib.view.HackyViewPager;
import com.valletix.student.Pad;
import com.valletix.student.R;
import com.valletix.student.model.LessonMenu;
import com.valletix.student.model.User;
import com.valletix.student.ui.web.BaseWebViewActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import standin.StandInServers;

/** A lesson's menus open their pages, on a pad (tablet) and on a phone. */
@RunWith(RobolectricTestRunner.class)
public class LessonInfoActivityTest {
    /**
     * Each row holds a menu's name, its group and the page name used in its URL. The row order is
     * the pager order, so 错题本 is page 3 and 课后练习 is page 1.
     */
    private static final String[][] MENUS = {{"课前预习", "课前作业", "prepare"}, {"课后练习", "课后作业", "homework"},
            {"PK排行榜", "学习情况", "rank"}, {"错题本", "学习情况", "mistakes"}};

    @Before
    public void setUp() throws Exception {
        StandInServers.start().reset();
    }

    @After
    public void tearDown() throws Exception {
        Pad.endProcess();
    }

    /**
     * Every page URL carries schedule 50101, so only the page name tells two menus apart.
     */
    private static String url(String page) {
        return "https://web.app.example/lesson/" + page + "?schedule_id=50101";
    }

    /**
     * The user starts with a class score of 7, which the pad screen shows before it refreshes. A
     * null title leaves select_title unset in effect.
     */
    private static Intent lesson(Class<?> screen, String selectTitle) {
        ArrayList<LessonMenu> menus = new ArrayList<>();
        for (String[] item : MENUS) {
            LessonMenu menu = new LessonMenu();
            menu.name = item[0];
            menu.group = item[1];
            menu.url = url(item[2]);
            menus.add(menu);
        }
        User user = new User();
        user.user_id = "1001";
        user.name = "王小明";
        user.class_score = 7;
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("lesson_name", "Unit 1 Hello")
                .putExtra("vs_class_id", 501L).putExtra("menus", menus).putExtra("user", user)
                .putExtra("select_title", selectTitle);
    }

    /**
     * Asks the adapter for the page at the current item and reads, through the Robolectric shadow,
     * the last URL loaded into that page's web_view.
     */
    private static String shownUrl(HackyViewPager pager) {
        LessonMenuPagerAdapter adapter = (LessonMenuPagerAdapter) pager.getAdapter();
        AbsWebViewFragment page = (AbsWebViewFragment) adapter.instantiateItem(pager, pager.getCurrentItem());
        return shadowOf((WebView) page.getView().findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    /** Lays the menu list out and clicks the row of that title. */
    private static void clickRow(ExpandableListView list, String title) {
        // populateItems lays the rows out without a real layout pass. The loop does not stop at
        // the first match, so every row with that title is clicked, each with its adapter position
        // (the first visible position plus its child index).
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = row.findViewById(R.id.tvChildTitle);
            if (text != null && title.equals(text.getText().toString())) {
                list.performItemClick(row, list.getFirstVisiblePosition() + i, 0);
            }
        }
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-land")
    public void onAPadTheChosenMenuShowsItsPageAndTheScoreIsRefreshed() {
        // setup carries the activity through create, start and resume, so the selected title is
        // already applied when it returns.
        ActivityController<LessonInfoActivity> controller = Robolectric.buildActivity(LessonInfoActivity.class,
                lesson(LessonInfoActivity.class, "错题本")).setup();
        LessonInfoActivity screen = controller.get();
        HackyViewPager pager = screen.findViewById(R.id.viewPager);
        assertEquals(3, pager.getCurrentItem());
        assertEquals(url("mistakes"), shownUrl(pager));
        TextView score = screen.findViewById(R.id.tvScore);
        assertEquals("7", score.getText().toString());

        ExpandableListView list = screen.findViewById(R.id.lessonInfoList);
        // The menu row lies in group 1, which has to be expanded before its row exists to be
        // clicked.
        list.expandGroup(1);
        clickRow(list, "课后练习");
        assertEquals(1, pager.getCurrentItem());
        assertEquals(url("homework"), shownUrl(pager));
        // Groups folded and unfolded bind the rows anew: the first chosen menu opens again.
        list.collapseGroup(1);
        list.expandGroup(0);
        clickRow(list, "错题本");
        assertEquals(3, pager.getCurrentItem());

        // A medal answer finds no page on this screen and is let go.
        EventBus.getDefault().post(new MedalEvent());
        // The pause and resume is what leads the screen to reload the score. The wait ends once
        // the text reads 0.
        controller.pause().resume();
        Pad.waitUntil("the refreshed score", () -> "0".equals(score.getText().toString()));
        // The controller is taken through pause, stop and destroy, so the screen's teardown runs
        // within the test.
        controller.pause().stop().destroy();
    }

    @Test
    @Config(qualifiers = "w411dp-h731dp")
    public void onAPhoneAMenuRowOpensItsPage() throws Exception {
        LessonInfoActivity2 screen = Pad.open(lesson(LessonInfoActivity2.class, null));
        RecyclerView list = screen.findViewById(R.id.rv_menu);
        // Measuring and laying the list out 2000 pixels tall makes every menu row a child, so the
        // loop below can find each one.
        list.measure(0, 0);
        list.layout(0, 0, 411, 2000);
        // The shown texts include both the group names and the menu names.
        assertTrue(Pad.visibleTexts(screen).containsAll(java.util.List.of("课前作业", "课前预习", "课后作业", "学习情况", "错题本")));
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i).findViewById(R.id.tv_content);
            if (row != null && "课后练习".equals(row.getText().toString())) {
                list.getChildAt(i).performClick();
            }
        }
        BaseWebViewActivity page = Pad.openNext();
        WebView web = page.getWebFragment().getView().findViewById(R.id.web_view);
        assertEquals(url("homework"), shadowOf(web).getLastLoadedUrl());
    }
}
