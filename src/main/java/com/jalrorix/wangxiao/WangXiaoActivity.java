/*
 * Runs a live class. On first layout it opens a WebSocket to the ws_url extra, moves each JSON
 * text frame onto the main thread and dispatches it by its type field. Those frames update the
 * shared welcome user, room, schedule and current stage. After such changes it posts EventBus
 * events that carry no data, so the state is read back through the public fields and getters.
 * Screen mode toggles the window's fullscreen flag and is passed to the user picker. Exercise
 * statistics come from the statistics link in the http_urls JSON extra. onDestroy drops queued
 * main-thread work, cancels the statistics request and closes the socket.
 */
package com.jalrorix.wangxiao;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.jalrorix.commonlib.common.ApiHandler;
import com.jalrorix.tools.LoggerUtil;
import com.jalrorix.util.Utils;
import com.jalrorix.wangxiao.bean.ExerciseCorrectRate;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.bean.Schedule;
import com.jalrorix.wangxiao.event.ExerciseCorrectRateEvent;
import com.jalrorix.wangxiao.event.NewEnterEvent;
import com.jalrorix.wangxiao.event.OnKeyDownBackEvent;
import com.jalrorix.wangxiao.event.ScreenChangedEvent;
import com.jalrorix.wangxiao.event.StageChangeEvent;
import com.jalrorix.wangxiao.event.UserLeaveEvent;
import com.tencent.qcloud.timchat.utils.TimHelper;

import java.util.Iterator;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.greenrobot.eventbus.EventBus;

/**
 * The live classroom (route /jalrorixWangXiao/openClass). It joins the classroom at ws_url and
 * keeps what the classroom tells it: the own user ("welcome"), the room's users and the
 * schedule's stages, posting the module's events as they change. The right panel is the answer
 * record and the class members; the user picker opens when the classroom asks for a pick.
 */
public class WangXiaoActivity extends AppCompatActivity {
    /** Screen modes: the class in the window, or full screen. */
    public static final int SCREEN_NORMAL = 0;
    public static final int SCREEN_FULL = 1;

    /**
     * The own user from the last welcome message; null until one arrives.
     */
    public Room.User welcome;
    /**
     * The stage whose state is STATE_CURRENT in the last schedule (the last such stage if several
     * are); null before any schedule or when none is current.
     */
    public Schedule.Stage currentStage;
    public TimHelper timHelper = new TimHelper();
    public ViewStub exercise_analyse_frame;

    /**
     * Replaced whole by each room message, then edited in place by enter and leave; null until the
     * first room message, and enter or leave frames before it are ignored.
     */
    private Room room;
    private Schedule schedule;
    /**
     * The start_at extra, shown in the stage line while no stage is current; null is shown as an
     * empty string.
     */
    private String startAt;
    /**
     * The http_urls extra parsed as a JSON object; an empty object when the extra is missing or
     * empty, so lookups simply return null.
     */
    private JsonObject httpUrls;
    /**
     * SCREEN_NORMAL or SCREEN_FULL; starts from the forceFullscreen extra and flips on each button
     * press.
     */
    private int screenMode;

    /**
     * Socket callbacks arrive on OkHttp's threads and post here to reach the main thread; cleared
     * in onDestroy.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the statistics request so onDestroy can cancel it.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Null until joinClass opens it, and stays null when ws_url is empty.
     */
    private WebSocket webSocket;
    private View spinner;
    private TextView stageText;
    private Button fullscreenButton;
    private View selectUserLayout;
    /**
     * Created on the first select_user message and reused for later ones.
     */
    private SelectUserFragment selectUserFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        startAt = intent.getStringExtra("start_at");
        String urls = intent.getStringExtra("http_urls");
        // Precondition: a non-empty http_urls must be the text of a JSON object, or parsing throws
        // here and onCreate fails.
        httpUrls = TextUtils.isEmpty(urls) ? new JsonObject() : new JsonParser().parse(urls).getAsJsonObject();
        screenMode = intent.getBooleanExtra("forceFullscreen", false) ? SCREEN_FULL : SCREEN_NORMAL;

        setContentView(R.layout.activity_wang_xiao);
        spinner = findViewById(R.id.pb_spinner);
        stageText = findViewById(R.id.tv_stage);
        fullscreenButton = findViewById(R.id.live_action_fullscreen);
        selectUserLayout = findViewById(R.id.fl_select_user);
        exercise_analyse_frame = findViewById(R.id.exercise_analyse_frame);
        fullscreenButton.setOnClickListener(v -> toggleScreenMode());
        // Applied before any toggle so the window flag and the button label match the starting
        // mode.
        applyScreenMode();
        // Until a schedule names a current stage, the stage line shows the start time.
        stageText.setText(getString(R.string.wx_start_at, startAt == null ? "" : startAt));

        // Only on a fresh start; after recreation the fragment manager restores the panel, and
        // replacing here would swap it for a new instance.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fl_right_panel, QuestionsClassmatesFragment.newInstance())
                    .commit();
        }
        String videoUrl = intent.getStringExtra("video_url");
        // Video plays only when hasVideo is true and video_url is non-empty.
        if (intent.getBooleanExtra("hasVideo", false) && !TextUtils.isEmpty(videoUrl)) {
            VideoView videoView = findViewById(R.id.vv_class);
            videoView.setVisibility(View.VISIBLE);
            videoView.setVideoURI(Uri.parse(videoUrl));
            videoView.start();
        }
        // Joined once the window is first laid out, when the panel's pages are there to hear
        // what the classroom tells.
        String wsUrl = intent.getStringExtra("ws_url");
        getWindow().getDecorView().post(() -> joinClass(wsUrl));
    }

    private void joinClass(String wsUrl) {
        // A missing ws_url is handled like a failed connection: the spinner is hidden and the
        // failure toast is shown.
        if (TextUtils.isEmpty(wsUrl)) {
            onClassFailure();
            return;
        }
        // The spinner stays up until the welcome message or a failure hides it.
        spinner.setVisibility(View.VISIBLE);
        // A new OkHttpClient is made for each join; the socket connects asynchronously.
        webSocket = new OkHttpClient().newWebSocket(new Request.Builder().url(wsUrl).build(), new WebSocketListener() {
            @Override
            public void onMessage(WebSocket socket, String text) {
                // onClassMessage touches views and shared state, so it must run on the main
                // thread; the destroyed check drops frames that land after the activity is gone.
                handler.post(() -> {
                    if (!isDestroyed()) {
                        onClassMessage(text);
                    }
                });
            }

            @Override
            public void onFailure(WebSocket socket, Throwable t, Response response) {
                LoggerUtil.e(t, "教室连接失败");
                handler.post(() -> {
                    if (!isDestroyed()) {
                        onClassFailure();
                    }
                });
            }
        });
    }

    private void onClassFailure() {
        spinner.setVisibility(View.GONE);
        Utils.toast(this, getString(R.string.wx_class_failed));
    }

    /**
     * One message of the classroom: {"type": ..., ...}.
     */
    private void onClassMessage(String text) {
        // Precondition: each frame is a JSON object with a string type; other text makes parsing
        // throw on the main thread.
        JsonObject message = new JsonParser().parse(text).getAsJsonObject();
        Gson gson = new Gson();
        // Types not listed here fall through and are ignored.
        switch (message.get("type").getAsString()) {
            case "welcome":
                welcome = gson.fromJson(message.get("user"), Room.User.class);
                spinner.setVisibility(View.GONE);
                break;
            case "room":
                // If the JSON has no users key, Room's field initialiser leaves an empty list.
                room = gson.fromJson(message.get("room"), Room.class);
                EventBus.getDefault().post(new NewEnterEvent());
                break;
            case "enter":
                if (room != null) {
                    // The user is appended even when one with the same id is already listed.
                    room.users.add(gson.fromJson(message.get("user"), Room.User.class));
                    EventBus.getDefault().post(new NewEnterEvent());
                }
                break;
            case "leave":
                if (room != null) {
                    // Every listed user with this id is removed, so duplicates all go; e.g. ids
                    // [3, 5, 3] and a leave of 3 leave [5].
                    long id = message.getAsJsonObject("user").get("id").getAsLong();
                    // Removal goes through the Iterator because removing from the list during a
                    // for-each would throw ConcurrentModificationException.
                    for (Iterator<Room.User> it = room.users.iterator(); it.hasNext(); ) {
                        if (it.next().id == id) {
                            it.remove();
                        }
                    }
                    // Posted even when no listed user matched the id.
                    EventBus.getDefault().post(new UserLeaveEvent());
                }
                break;
            case "schedule":
                schedule = gson.fromJson(message.get("schedule"), Schedule.class);
                // Reset first so that a schedule with no current stage clears the old one.
                currentStage = null;
                // No break here: if several stages are current, the last one wins.
                for (Schedule.Stage stage : schedule.stages) {
                    if (Schedule.STATE_CURRENT.equals(stage.state)) {
                        currentStage = stage;
                    }
                }
                // E.g. with stages past, current "Quiz" and to come, the line shows
                // wx_current_stage with Quiz; with none current it falls back to the start time.
                stageText.setText(currentStage != null ? getString(R.string.wx_current_stage, currentStage.name)
                        : getString(R.string.wx_start_at, startAt == null ? "" : startAt));
                EventBus.getDefault().post(new StageChangeEvent());
                break;
            case "select_user":
                showUserSelector();
                break;
        }
    }

    private void showUserSelector() {
        selectUserLayout.setVisibility(View.VISIBLE);
        // The fragment is added only once; later requests reset it rather than add a second copy
        // to fl_select_user.
        if (selectUserFragment == null) {
            selectUserFragment = SelectUserFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_select_user, selectUserFragment)
                    .commitAllowingStateLoss();
        } else {
            selectUserFragment.reset();
        }
    }

    /**
     * Only the container is hidden; the fragment stays added so the next request can reset and
     * reuse it.
     */
    public void hideUserSelector() {
        selectUserLayout.setVisibility(View.GONE);
    }

    private void toggleScreenMode() {
        screenMode = screenMode == SCREEN_FULL ? SCREEN_NORMAL : SCREEN_FULL;
        applyScreenMode();
        // The add transaction commits asynchronously, so the fragment may not be added yet; in
        // that case it gets no layout mode here.
        if (selectUserFragment != null && selectUserFragment.isAdded()) {
            selectUserFragment.setLayoutMode(screenMode);
        }
        // The event carries no data; listeners read the new mode from getScreenMode.
        EventBus.getDefault().post(new ScreenChangedEvent());
    }

    private void applyScreenMode() {
        if (screenMode == SCREEN_FULL) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        fullscreenButton.setText(screenMode == SCREEN_FULL ? R.string.wx_exit_fullscreen : R.string.wx_fullscreen);
    }

    public int getScreenMode() {
        return screenMode;
    }

    /** The spinner shown while the classroom is being joined. */
    public View getSpinner() {
        return spinner;
    }

    public Room getRoomData() {
        return room;
    }

    public Schedule getScheduleData() {
        return schedule;
    }

    /**
     * False while no stage is current; a null name matches only a current stage whose name is also
     * null.
     */
    public boolean isCurrentStage(String name) {
        return currentStage != null && TextUtils.equals(currentStage.name, name);
    }

    /**
     * Asks the classroom's statistics link for the exercises' correct rates; they are posted as an
     * ExerciseCorrectRateEvent.
     */
    public void getExercisesStatistics() {
        // Does nothing when http_urls has no statistics entry.
        JsonElement url = httpUrls.get("statistics");
        if (url == null) {
            return;
        }
        // The GET runs on the io scheduler and is delivered on the main thread; errors are only
        // logged, so listeners get no event on failure.
        disposables.add(ApiHandler.getBaseApi().commonJsonGet(url.getAsString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onStatistics, t -> LoggerUtil.e(t, t.toString())));
    }

    private void onStatistics(JsonObject response) {
        // The reply's data array is read as a list of rates; a missing data key gives a null list,
        // which is posted as it is.
        List<ExerciseCorrectRate> rates = new Gson().fromJson(response.get("data"),
                new TypeToken<List<ExerciseCorrectRate>>() {
                }.getType());
        EventBus.getDefault().post(new ExerciseCorrectRateEvent(rates));
    }

    /**
     * Back first closes the exercise analysis when it is open; else it leaves the classroom.
     */
    @Override
    public void onBackPressed() {
        // The panel is looked up by id on each press; when it is absent or not visible, back
        // behaves normally.
        View analysis = findViewById(R.id.exercise_analyse_panel);
        if (analysis != null && analysis.getVisibility() == View.VISIBLE) {
            // Back is consumed here; closing the panel is left to whoever handles the event.
            EventBus.getDefault().post(new OnKeyDownBackEvent());
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops socket callbacks still queued so they never run on a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        disposables.dispose();
        if (webSocket != null) {
            // 1000 is the WebSocket normal-closure code.
            webSocket.close(1000, null);
        }
    }
}
