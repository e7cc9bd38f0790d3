/*
 * Shows a Sunday-to-Saturday week strip with the lessons of one selected day, letting the user
 * page weeks and open a lesson. Each week load recomputes the seven dates, then fills dayLessons
 * with one list per day: from the server schedule when the saved login flag is set, otherwise from
 * the local lesson cache. A finished load sets the dot under each day that has lessons and redraws
 * the strip, header and list for selectedDay. Tapping a lesson either fetches the class members
 * and opens the lesson start screen for the matching user, or, when not logged in, opens the login
 * screen with that lesson. All Rx subscriptions go into one CompositeDisposable disposed in
 * onDestroy.
 */
package com.valletix.student.ui.student;

import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.Group;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.valletix.student.R;
import com.valletix.student.cache.CacheManager;
import com.valletix.student.cache.VsCacheEntity;
import com.valletix.student.model.User;
import com.valletix.student.model.UserProfile;
import com.valletix.student.ui.assist.CustomException;
import com.valletix.student.util.AppHelper;
import com.jalrorix.commonlib.common.ApiHandler;
import com.jalrorix.commonlib.dialog.DialogUtil;
import com.jalrorix.tools.LoggerUtil;
import com.jalrorix.tools.TimeUtil;
import com.jalrorix.util.FileUtil;
import com.jalrorix.util.PreferenceUtil;
import com.jalrorix.util.Utils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AllLessonActivity extends AppCompatActivity implements View.OnClickListener, AllLessonAdapter.OnLessonClickListener {

    private ImageView backButton;
    private TextView dateText;
    private TextView todayButton;
    private ImageView leftButton;
    private ImageView rightButton;
    /**
     * Both arrays are indexed 0 for Sunday through 6 for Saturday, the same order as weekStart
     * plus that many days and as the inner lists of dayLessons.
     */
    private TextView[] dayLabels;
    private View[] dayFlags;
    private RecyclerView lessonList;
    private Group emptyGroup;
    private AllLessonAdapter lessonAdapter;

    /**
     * Index into the week strip; -1 means today and is resolved in refreshDays. Paging weeks keeps
     * the index, so the same weekday stays selected, and only the today button resets it.
     */
    private int selectedDay = -1;
    private boolean loggedIn;
    /**
     * Calendar.DAY_OF_WEEK of today shifted by whole weeks, so it runs 1 for Sunday to 7 for
     * Saturday and does not change with weekOffset; today's strip index is todayIndex - 1.
     */
    private int todayIndex;
    /**
     * Weeks away from the current one; negative is past, positive is future.
     */
    private int weekOffset;
    private Date weekStart;
    /**
     * Starts empty and is filled from the cached user file the first time a schedule URL is built,
     * after which the member lookup compares against it.
     */
    private String userId = "";
    /**
     * Starts empty so a day tap before any load returns early in refreshDays instead of reading a
     * missing day.
     */
    private List<List<VsCacheEntity>> dayLessons = new ArrayList<>();
    private CompositeDisposable disposables = new CompositeDisposable();
    private DialogUtil.LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_lesson);
        initViews();
        setListeners();
        initData();
    }

    private void initViews() {
        backButton = findViewById(R.id.iv_back);
        dateText = findViewById(R.id.tv_date);
        todayButton = findViewById(R.id.tv_today);
        leftButton = findViewById(R.id.iv_left);
        rightButton = findViewById(R.id.iv_right);
        dayLabels = new TextView[7];
        dayFlags = new View[7];
        dayLabels[0] = findViewById(R.id.tv_sun);
        dayLabels[1] = findViewById(R.id.tv_mon);
        dayLabels[2] = findViewById(R.id.tv_tue);
        dayLabels[3] = findViewById(R.id.tv_wed);
        dayLabels[4] = findViewById(R.id.tv_thu);
        dayLabels[5] = findViewById(R.id.tv_fri);
        dayLabels[6] = findViewById(R.id.tv_sat);
        dayFlags[0] = findViewById(R.id.view_sun_flag);
        dayFlags[1] = findViewById(R.id.view_mon_flag);
        dayFlags[2] = findViewById(R.id.view_tue_flag);
        dayFlags[3] = findViewById(R.id.view_wed_flag);
        dayFlags[4] = findViewById(R.id.view_thu_flag);
        dayFlags[5] = findViewById(R.id.view_fri_flag);
        dayFlags[6] = findViewById(R.id.view_sat_flag);
        lessonList = findViewById(R.id.rl_lesson);
        emptyGroup = findViewById(R.id.gp_no_lesson);
        lessonList.setLayoutManager(new LinearLayoutManager(this));
        lessonAdapter = new AllLessonAdapter();
        lessonAdapter.setClickListener(this);
        lessonList.setAdapter(lessonAdapter);
    }

    private void setListeners() {
        backButton.setOnClickListener(this);
        todayButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        for (int i = 0; i < dayLabels.length; i++) {
            int index = i;
            // index is copied into an effectively final local because the lambda cannot capture
            // the changing loop variable i.
            dayLabels[i].setOnClickListener(v -> {
                selectedDay = index;
                refreshDays();
            });
        }
    }

    private void initData() {
        loggedIn = PreferenceUtil.getSharePref(this, "user_login", false);
        // The same flag is passed to the adapter; it is read only once here, so a later change to
        // the stored flag is not seen until this screen is recreated.
        lessonAdapter.setHideProgress(loggedIn);
        weekOffset = 0;
        loadWeek(weekOffset);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_today:
                // Clearing the selection makes refreshDays fall back to today once the current
                // week reloads.
                selectedDay = -1;
                weekOffset = 0;
                loadWeek(weekOffset);
                break;
            case R.id.iv_left:
                // The pre-decrement updates weekOffset before loadWeek uses it; the right arrow
                // does the same with ++.
                loadWeek(--weekOffset);
                break;
            case R.id.iv_right:
                loadWeek(++weekOffset);
                break;
        }
    }

    private void loadWeek(int offset) {
        // Must run first: it sets weekStart and todayIndex, which both loaders and refreshDays
        // read.
        computeWeekDates(offset);
        if (loggedIn) {
            loadSchedule(weekStart);
        } else {
            loadDayLessons(weekStart);
        }
    }

    private void computeWeekDates(int offset) {
        Date today = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(today);
        // Adding to WEEK_OF_MONTH moves by whole seven-day weeks, which keeps the weekday the
        // same.
        calendar.add(Calendar.WEEK_OF_MONTH, offset);
        todayIndex = calendar.get(Calendar.DAY_OF_WEEK);
        // step back to the day before Sunday, so the first label is that week's Sunday
        calendar.add(Calendar.DATE, -todayIndex);
        // Example: if the shifted date is Wednesday the 10th, todayIndex is 4, so the step back
        // lands on Saturday the 6th; the loop then labels 7 through 13 and records Sunday the 7th
        // as weekStart.
        for (int i = 0; i < dayLabels.length; i++) {
            calendar.add(Calendar.DATE, 1);
            dayLabels[i].setText(String.valueOf(calendar.get(Calendar.DATE)));
            if (i == 0) {
                // weekStart keeps the current time of day because only whole days were added.
                weekStart = calendar.getTime();
            }
        }
    }

    private void loadSchedule(Date weekStart) {
        // just(userId) captures the field's value when the chain is built, so on the first call it
        // is empty and the map step reads the id from the file.
        Disposable disposable = Observable.just(userId)
                .map(knownUserId -> buildScheduleUrl(weekStart, knownUserId))
                .flatMap(AllLessonActivity::fetchJson)
                .flatMap(AllLessonActivity::parseSchedule)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(this::showScheduleLoading)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onScheduleLoaded, this::onScheduleError);
        disposables.add(disposable);
    }

    private String buildScheduleUrl(Date weekStart, String knownUserId) throws Exception {
        if (TextUtils.isEmpty(knownUserId)) {
            // The profile comes from a cached "userJson" file; the parsed user_id is stored in the
            // field so later weeks and lesson taps reuse it.
            File userFile = FileUtil.getCachedFile(this, "userJson");
            String userJson = FileUtil.FileToString(userFile, "utf-8");
            UserProfile profile = new Gson().fromJson(userJson, UserProfile.class);
            userId = profile.user_id;
        }
        String dateString = TimeUtil.getDateString(weekStart);
        // The host comes from the saved environment setting, the start date is the week's Sunday,
        // and the days parameter is fixed at 6.
        return Utils.format("https://%s/btob/vschool_class/student_class_schedule?user_id=%s&start_at=%s&days=%d",
                PreferenceUtil.getEnv(this), userId, dateString, 6);
    }

    private static ObservableSource<JsonObject> fetchJson(String url) throws Exception {
        return ApiHandler.getBaseApi().commonJsonGet(url);
    }

    private void showScheduleLoading(Disposable disposable) throws Exception {
        showLoading("数据加载中…");
    }

    /**
     * Turns the reply into one list of lessons per entry of data.list, in server order; the strip
     * reads entry i as Sunday plus i days.
     */
    private static ObservableSource<List<List<VsCacheEntity>>> parseSchedule(JsonObject object) throws Exception {
        String result = object.get("retcode").getAsString();
        // Any retcode other than "SUCC" becomes a CustomException carrying the server description,
        // which onScheduleError shows as the toast.
        if (TextUtils.equals(result, "SUCC")) {
            List<List<VsCacheEntity>> lessonList = new ArrayList<>();
            // Date fields in each schedule are parsed with this pattern.
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
            JsonObject data = object.get("data").getAsJsonObject();
            JsonArray list = data.get("list").getAsJsonArray();
            for (JsonElement dayElem : list) {
                JsonObject dayObj = dayElem.getAsJsonObject();
                JsonArray scheduleArray = dayObj.get("schedules").getAsJsonArray();
                String date = dayObj.get("date").getAsString();
                List<VsCacheEntity> schedules = new ArrayList<>();
                for (JsonElement scheduleElem : scheduleArray) {
                    VsCacheEntity schedule = gson.fromJson(scheduleElem, VsCacheEntity.class);
                    // Each lesson is stamped with the date string of the day entry that holds it.
                    schedule.date = date;
                    schedules.add(schedule);
                }
                lessonList.add(schedules);
            }
            return Observable.just(lessonList);
        } else {
            String description = object.get("description").getAsString();
            return Observable.error(new CustomException(description));
        }

    }

    /**
     * Replaces the whole week's data, then updates the flags and redraws the strip from the same
     * lists.
     */
    private void onScheduleLoaded(List<List<VsCacheEntity>> list) throws Exception {
        hideLoading();
        dayLessons = list;
        updateDayFlags();
        refreshDays();
    }

    private void onScheduleError(Throwable throwable) throws Exception {
        hideLoading();
        LoggerUtil.e(throwable, throwable.toString());
        // Server-reported failures show the server's text; network or parse failures get a generic
        // message.
        if (throwable instanceof CustomException) {
            Utils.toast(this, throwable.getMessage());
        } else {
            Utils.toast(this, "数据加载失败");
        }
    }

    private void loadDayLessons(Date weekStart) {
        Disposable disposable = Observable.just(weekStart)
                .map(AllLessonActivity::collectWeekCache)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCacheLoaded);
        disposables.add(disposable);
    }

    /**
     * Reads the cache for the seven days from weekStart through the following Saturday, one
     * findByDate call per day, so it always yields seven lists, one for each strip day.
     */
    private static List collectWeekCache(Date weekStart) throws Exception {
        List<List<VsCacheEntity>> lessonList = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(weekStart);
        // Stepping back one day lets the loop add a day before each read, so the first read is
        // weekStart itself.
        calendar.add(Calendar.DATE, -1);
        for (int i = 0; i < 7; i++) {
            calendar.add(Calendar.DATE, 1);
            String dayString = TimeUtil.getDateString(calendar.getTime());
            List<VsCacheEntity> dayEntity = CacheManager.getInstance().findByDate(dayString);
            lessonList.add(dayEntity);
        }
        return lessonList;
    }

    private void onCacheLoaded(List<List<VsCacheEntity>> list) throws Exception {
        // No loading dialog is used on this path, so there is nothing to hide.
        dayLessons = list;
        updateDayFlags();
        refreshDays();
    }

    private void updateDayFlags() {
        // Only days present in the loaded data are updated; INVISIBLE rather than GONE keeps each
        // flag's space so the strip does not shift.
        for (int i = 0; i < dayLessons.size(); i++) {
            List<VsCacheEntity> dayLesson = dayLessons.get(i);
            if (dayLesson.size() > 0) {
                dayFlags[i].setVisibility(View.VISIBLE);
            } else {
                dayFlags[i].setVisibility(View.INVISIBLE);
            }
        }
    }

    private void refreshDays() {
        if (selectedDay == -1) {
            // Example: todayIndex 4 (Wednesday) selects strip index 3.
            selectedDay = todayIndex - 1;
        }
        // Guards days the data does not cover, for example a day tap before the first load, when
        // dayLessons is still empty.
        if (selectedDay >= dayLessons.size()) {
            return;
        }
        for (int i = 0; i < dayLabels.length; i++) {
            TextView dayLabel = dayLabels[i];
            if (i == selectedDay) {
                dayLabel.setBackground(getResources().getDrawable(R.drawable.assist_oval_white));
                dayLabel.setTextColor(getResources().getColor(R.color.colorPurple2));
            } else if (weekOffset == 0 && i == todayIndex - 1) {
                dayLabel.setBackground(getResources().getDrawable(R.drawable.assist_oval_white_stroke));
                dayLabel.setTextColor(getResources().getColor(R.color.colorWhite));
            } else {
                dayLabel.setBackground(null);
                dayLabel.setTextColor(getResources().getColor(R.color.colorWhite));
            }
        }
        updateDateHeader();
        List<VsCacheEntity> lessons = dayLessons.get(selectedDay);
        showLessons(lessons);
    }

    private void updateDateHeader() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(weekStart);
        // Example: with weekStart Sunday the 7th and selectedDay 3, the header shows the 10th and
        // that day's weekday.
        calendar.add(Calendar.DATE, selectedDay);
        int day = calendar.get(Calendar.DATE);
        // Calendar.MONTH is zero-based, and that raw value is what TimeUtil.getMonthString
        // receives.
        int month = calendar.get(Calendar.MONTH);
        int weeksDay = calendar.get(Calendar.DAY_OF_WEEK);
        String monthString = TimeUtil.getMonthString(month);
        String weekString = TimeUtil.switchDayOfWeek(weeksDay);
        String dateString = Utils.format("%d %s  %s", day, monthString, weekString);
        dateText.setText(dateString);
        // The today button is greyed and disabled only when today itself is selected in the
        // current week.
        if (weekOffset == 0 && selectedDay == todayIndex - 1) {
            todayButton.setEnabled(false);
            todayButton.setTextColor(getResources().getColor(R.color.colorWhite2));
        } else {
            todayButton.setEnabled(true);
            todayButton.setTextColor(getResources().getColor(R.color.colorWhite));
        }
    }

    private void showLessons(List<VsCacheEntity> lessons) {
        // For an empty day the adapter is not updated; its old rows stay behind the hidden list
        // until a day with lessons replaces them.
        if (lessons.size() == 0) {
            lessonList.setVisibility(View.GONE);
            emptyGroup.setVisibility(View.VISIBLE);
        } else {
            lessonList.setVisibility(View.VISIBLE);
            emptyGroup.setVisibility(View.GONE);
            lessonAdapter.setLessons(lessons);
        }
    }

    private void showLoading(String message) {
        loadingDialog = DialogUtil.showLoadingDialog(this, message, false, null);
    }

    private void hideLoading() {
        // Null until the first loading dialog has been shown, since the cache path never shows
        // one.
        if (loadingDialog != null) {
            loadingDialog.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onLessonClick(VsCacheEntity schedule) {
        if (loggedIn) {
            openClassMembers(schedule);
        } else {
            openLogin(schedule);
        }
    }

    private void openClassMembers(VsCacheEntity schedule) {
        String baseUrl = AppHelper.getBaseUrl();
        // The member list is fetched fresh on each tap instead of being taken from the schedule
        // data.
        String url = baseUrl + "class_member?vs_class_id=" + schedule.vs_class_id;
        Disposable disposable = ApiHandler.getBaseApi().commonJsonGet(url)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(this::showMemberLoading)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object -> onMembersLoaded(schedule, object),
                        throwable -> onMembersError(throwable));
        disposables.add(disposable);
    }

    private void showMemberLoading(Disposable disposable) throws Exception {
        showLoading("获取班级信息中…");
    }

    private void onMembersLoaded(VsCacheEntity schedule, JsonObject object) throws Exception {
        hideLoading();
        String result = object.get("retcode").getAsString();
        if (TextUtils.equals(result, "SUCC")) {
            JsonObject data = object.get("data").getAsJsonObject();
            JsonArray list = data.get("list").getAsJsonArray();
            // Gson builds the member list as an ArrayList, which is why it can be passed below as
            // a Serializable extra.
            List<User> members = new Gson().fromJson(list, new TypeToken<List<User>>(){}.getType());
            User user = null;
            for (User member : members) {
                // The user is found by matching userId, which the schedule load filled in; without
                // a match the lesson start screen is not opened.
                if (TextUtils.equals(userId, member.user_id)) {
                    user = member;
                    break;
                }
            }
            if (user != null) {
                // The target is named by a class name string, so renaming that activity will not
                // show up as a compile error here.
                Intent intent = new Intent().setClassName(this, "com.valletix.student.ui.student.LessonStartActivity");
                intent.putExtra("user", user);
                intent.putExtra("schedule", schedule);
                intent.putExtra("user_list", (Serializable) members);
                startActivity(intent);
            } else {
                // Shown when the class no longer lists this user.
                Utils.toast(this, "班级成员已调整");
            }
        } else {
            String description = object.get("description").getAsString();
            Utils.toast(this, description);
        }
    }

    private void onMembersError(Throwable throwable) throws Exception {
        hideLoading();
        LoggerUtil.e(throwable, throwable.toString());
        Utils.toast(this, "网络连接异常");
    }

    private void openLogin(VsCacheEntity schedule) {
        Intent intent = new Intent().setClassName(this, "com.valletix.student.ui.student.SimpleLoginActivity");
        // The tapped lesson travels to the login screen as the "schedule" extra.
        intent.putExtra("schedule", schedule);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing cancels any schedule, cache or member request still running, so their
        // callbacks no longer reach this destroyed screen.
        disposables.dispose();
    }
}
