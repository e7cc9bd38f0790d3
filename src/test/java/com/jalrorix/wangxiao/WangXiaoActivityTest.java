/*
 * Drives the classroom screen WangXiaoActivity against the classroom and school servers in a
 * 1024x768 landscape configuration. setUp moves the class to stage 1 and registers the test on the
 * default EventBus: onPicked collects each UserSelectedEvent and onRates counts
 * ExerciseCorrectRateEvents, and tearDown unregisters before ending the process. openClass
 * registers a pad, routes to openClass with its session link and waits for room and schedule data.
 * The tests then cover the member count as a second socket joins and leaves, the user picker, the
 * answer record filled stage by stage, and the replay and web-page routes.
 */
package com.jalrorix.wangxiao;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.flyco.tablayout.SlidingTabLayout;
import com.jalrorix.wangxiao.event.ExerciseCorrectRateEvent;
import com.jalrorix.wangxiao.event.UserSelectedEvent;
import com.valletix.student.Pad;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land")
public class WangXiaoActivityTest {
    /**
     * The class code shared by every server call and every link the tests build.
     */
    private static final String CODE = "20481";

    private StandInServers servers;
    /**
     * Filled only by onPicked; rateEvents is likewise raised only by onRates.
     */
    private final List<UserSelectedEvent> picked = new ArrayList<>();
    private int rateEvents;

    @Before
    public void setUp() throws Exception {
        servers = StandInServers.start();
        servers.reset();
        servers.classroom.moveToStage(CODE, 1);
        // Registering before any test opens the class means events posted while the screen starts
        // reach this instance.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        // The default EventBus outlives this test instance; unregistering stops it holding the
        // instance and delivering to it during later tests.
        EventBus.getDefault().unregister(this);
        Pad.endProcess();
    }

    @Subscribe
    public void onPicked(UserSelectedEvent event) {
        picked.add(event);
    }

    @Subscribe
    public void onRates(ExerciseCorrectRateEvent event) {
        rateEvents++;
    }

    /** Registers the identity as the figure and gives the classroom link the school gives it. */
    private String classLink(String identity, String figure) {
        // The school must answer 200 to the registration, and the session it opens for the
        // identity goes into the link's sessionid query.
        assertEquals(200, servers.school.register(CODE, identity, figure));
        return "wss://class.school.example/classroom/" + CODE + "?sessionid=" + servers.school.openSession(CODE, identity);
    }

    private WangXiaoActivity openClass() throws Exception {
        // The route carries the start time, pad-a's socket link as 小熊, the statistics URL inside
        // the http_urls JSON, and forceFullscreen.
        ARouter.getInstance().build("/jalrorixWangXiao/openClass")
                .withString("start_at", "2026-12-18 09:00:00")
                .withString("ws_url", classLink("pad-a", "小熊"))
                .withString("http_urls", "{\"statistics\":\"https://class.school.example/classroom/" + CODE + "/statistics\"}")
                .withBoolean("forceFullscreen", true)
                .navigation();
        WangXiaoActivity activity = Pad.openNext();
        // The screen is read only once both room and schedule data have arrived.
        Pad.waitUntil("the room and the schedule", () -> activity.getRoomData() != null && activity.getScheduleData() != null);
        return activity;
    }

    private static String membersTitle(WangXiaoActivity activity) {
        // Tab 1 of the right-hand tab bar carries the member count in its title.
        return ((SlidingTabLayout) activity.findViewById(R.id.tabs_right)).getTitleView(1).getText().toString();
    }

    /** The texts of a list's rows, each row's texts joined by a space. */
    private static List<String> rows(RecyclerView list, int... ids) {
        // Draining the looper first lets the list reflect the last change, such as a typed filter.
        // Only attached children are read, so rows outside the laid-out area are left out.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            // The separator is added only once the builder holds text. With the three
            // answer-record ids a row reads "1 apple 是什么意思？ 正确率66.67%".
            for (int id : ids) {
                row.append(row.length() > 0 ? " " : "").append(((TextView) list.getChildAt(i).findViewById(id)).getText());
            }
            rows.add(row.toString());
        }
        return rows;
    }

    @Test
    public void theMembersCountFollowsUsersEnteringAndLeaving() throws Exception {
        WangXiaoActivity activity = openClass();
        // With pad-a alone connected, the title reads 4/1.
        Pad.waitUntil("the members' count", () -> "班级成员（4/1）".equals(membersTitle(activity)));

        // A second pupil, pad-b as 小兔, connects through an OkHttp WebSocket whose listener ignores
        // all messages. The count goes to 5/1, and closing with 1000, the normal-closure code,
        // brings it back to 4/1.
        WebSocket second = new OkHttpClient().newWebSocket(
                new Request.Builder().url(classLink("pad-b", "小兔")).build(), new WebSocketListener() {
                });
        Pad.waitUntil("the second pupil to enter", () -> "班级成员（5/1）".equals(membersTitle(activity)));

        second.close(1000, null);
        Pad.waitUntil("the second pupil to leave", () -> "班级成员（4/1）".equals(membersTitle(activity)));
    }

    @Test
    public void theUserPickerFiltersByNameAndLeavesOutTheOwnUser() throws Exception {
        WangXiaoActivity activity = openClass();
        // The picker lists four users, and typing 红 in searchEditText leaves a single row.
        servers.classroom.askToPickUser(CODE);
        Pad.waitUntil("the picker", () -> activity.findViewById(R.id.userList) != null);
        RecyclerView list = activity.findViewById(R.id.userList);
        assertEquals(Arrays.asList("王老师", "明明", "红红", "亮亮"), rows(list, R.id.tv_user_name));

        ((EditText) activity.findViewById(R.id.searchEditText)).setText("红");
        assertEquals(Arrays.asList("红红"), rows(list, R.id.tv_user_name));

        // Clicking the only row posts a UserSelectedEvent, seen through onPicked, and hides
        // fl_select_user.
        list.getChildAt(0).performClick();
        assertEquals("红红", picked.get(0).user.name);
        assertEquals(View.GONE, activity.findViewById(R.id.fl_select_user).getVisibility());
    }

    private void moveToStage(WangXiaoActivity activity, int stage, String name) {
        servers.classroom.moveToStage(CODE, stage);
        Pad.waitUntil("stage " + stage, () -> activity.isCurrentStage(name));
    }

    /** Lets the class pass an exercise: the question, its results, then teaching again. */
    private void passExercise(WangXiaoActivity activity, int questionStage) {
        // The count is taken before the stages move, so the wait below ends only on a rates event
        // from this exercise's result stage.
        int rates = rateEvents;
        // The stages must come in order: the question at questionStage, its results at +1, and
        // video teaching at +2. Each step waits until the screen reports the named stage.
        moveToStage(activity, questionStage, "中断答题中");
        moveToStage(activity, questionStage + 1, "中断答题结果公示");
        Pad.waitUntil("the correct rates", () -> rateEvents > rates);
        moveToStage(activity, questionStage + 2, "视频授课");
    }

    @Test
    public void theAnswerRecordFillsAsStagesPassAndShowsTheRates() throws Exception {
        WangXiaoActivity activity = openClass();
        TabAnswerRecordFragment record = null;
        // Keeps the last TabAnswerRecordFragment among the fragments, or null if there is none.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            record = fragment instanceof TabAnswerRecordFragment ? (TabAnswerRecordFragment) fragment : record;
        }
        // A separate final variable is needed because a lambda can capture only effectively final
        // locals, and record is reassigned in the loop.
        TabAnswerRecordFragment answers = record;
        // allExercisesData is read by reflection; the test waits for it before moving any stage.
        Pad.waitUntil("the class's exercises", () -> ReflectionHelpers.getField(answers, "allExercisesData") != null);
        RecyclerView list = activity.findViewById(R.id.rv_answer_record);
        int[] cells = {R.id.tv_answer_index, R.id.tv_answer_title, R.id.tv_collect_rate};

        // The exercises at stages 2, 5 and 8 each add one row.
        passExercise(activity, 2);
        assertEquals(Arrays.asList("1 apple 是什么意思？ 正确率66.67%"), rows(list, cells));

        passExercise(activity, 5);
        // After focusing ll_order_collect_rate the rows come in rising rate order, so the 33.33%
        // exercise is numbered 1 above the 66.67% one.
        activity.findViewById(R.id.ll_order_collect_rate).requestFocus();
        assertEquals(Arrays.asList("1 banana 是什么颜色？ 正确率33.33%", "2 apple 是什么意思？ 正确率66.67%"),
                rows(list, cells));

        passExercise(activity, 8);
        assertEquals("sorted by rate, each exercise once",
                Arrays.asList("1 banana 是什么颜色？ 正确率33.33%", "2 apple 是什么意思？ 正确率66.67%",
                        "3 cat 怎么读？ 正确率100.00%"), rows(list, cells));

        // Row 1 is the apple exercise. Clicking it opens the analysis panel, and back then hides
        // the panel without finishing the activity.
        list.getChildAt(1).performClick();
        Pad.waitUntil("the exercise analysis", () -> activity.findViewById(R.id.tv_exercise_question) != null);
        assertEquals("apple 是什么意思？", ((TextView) activity.findViewById(R.id.tv_exercise_question)).getText().toString());
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.exercise_analyse_panel).getVisibility());
        assertEquals("back closes the analysis only", false, activity.isFinishing());
    }

    @Test
    public void theReplayAndPageRoutesOpenTheirScreens() throws Exception {
        String video = "https://c.school.example/video/" + CODE + ".mp4";
        // reviewClass takes the video URL inside the data JSON. ReviewActivity must set it on
        // vv_review and start playing it.
        ARouter.getInstance().build("/jalrorixWangXiao/reviewClass")
                .withString("data", "{\"video_url\":\"" + video + "\"}")
                .navigation();
        ReviewActivity review = Pad.openNext();

        ShadowVideoView player = shadowOf((VideoView) review.findViewById(R.id.vv_review));
        assertEquals(video, player.getVideoURIString());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        // Each pair is a route and the extra that carries its page URL. The opened activity's
        // first content child must be a WebView whose last load is that URL.
        String[][] pages = {{"/jalrorixWangXiao/verifyExercise", "exercise_info_url"},
                {"/jalrorixWangXiao/exerciseReview", "exercises_review_url"}};
        for (String[] route : pages) {
            String page = "https://c.school.example/exercise/" + route[1];
            ARouter.getInstance().build(route[0]).withString(route[1], page).navigation();
            ViewGroup content = Pad.openNext().findViewById(android.R.id.content);
            assertEquals(page, shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
        }
    }
}
