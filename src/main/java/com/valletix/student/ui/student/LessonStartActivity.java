/*
 * Shows a class's lessons as pages of a locked pager, one page per schedule, together with the
 * student's name, score, avatar and a rank list of up to ten classmates. From it the student can
 * open homework, report and class-entry screens. onCreate binds the views, reads the schedule,
 * user and member list from the intent, then fetches the class's schedules, sorts them by start
 * time and builds the pager. Selecting a page makes that page's schedule the shared current
 * schedule, which button states, menu pages, class entry and credit requests all act on. Whether a
 * lesson is over comes from the clock: it counts as over once the server reports a real end or 75
 * minutes have passed since its start.
 */
package com.valletix.student.ui.student;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.jakewharton.rxbinding2.view.RxView;
import com.valletix.student.R;
import com.valletix.student.bean.EntityHolder;
import com.valletix.student.cache.VsCacheEntity;
import com.valletix.student.device.DeviceManager;
import com.valletix.student.model.LessonMenu;
import com.valletix.student.model.User;
import com.valletix.student.util.AppHelper;
import com.valletix.wangxiao_base.LabelView;
import com.jalrorix.commonlib.activity.AbsFunctionActivity;
import com.jalrorix.commonlib.common.ApiHandler;
import com.jalrorix.commonlib.event.ScoreRefreshEvent;
import com.jalrorix.commonlib.view.CircleImageView;
import com.jalrorix.commonlib.view.HackyViewPager;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.tools.WebViewUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.util.Utils;
import com.jalrorix.videocache.VideoCache;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 课程开始的界面:上课、回放、课程点动作等
 */
public class LessonStartActivity extends AbsFunctionActivity implements View.OnClickListener {

    private ImageView work;
    private ImageView beforeWork;
    private ImageView afterWork;
    private ImageView beforePrepare;
    private ImageView afterPrepare;
    private ImageView startPrepare;
    private ImageView beforeBg;
    private CircleImageView headerView;
    private TextView nameView;
    private TextView scoreView;
    private RecyclerView rankList;
    private RankAdapter rankAdapter;
    /**
     * Members whose role is 学生, filled from the intent's list and rebuilt from each class_member
     * reply; RankAdapter shows at most the first ten of them in list order.
     */
    private List<User> students = new ArrayList<>();
    /**
     * Duration labels of pages indexed by pager position, sized to the page count when the first
     * upcoming same-day page is built; startCountDown writes the ticking countdown into the entry
     * for the selected page.
     */
    private TextView[] countDownViews;

    private User user;
    /**
     * Class members from the intent, later replaced by each class_member reply.
     */
    private List<User> userList;
    private VsCacheEntity schedule;
    /**
     * Schedules of the class sorted by start time; pager position i shows schedules.get(i).
     */
    private List<VsCacheEntity> schedules;
    private HackyViewPager viewPager;
    /**
     * False until the first onResume, so the resume that follows onCreate skips a refresh that
     * onCreate's own loading already covers.
     */
    private boolean resumed;
    /**
     * Pager position used by the left and right buttons; -1 until setupPager picks the start page,
     * and -1 also when the schedule list is empty.
     */
    private int currentIndex = -1;
    private LessonPagerAdapter pagerAdapter;
    private Disposable countDownDisposable;
    /**
     * Title of the menu entry to open; each click handler sets it just before calling
     * openMenuPage, which reads it.
     */
    private String selectedTitle;

    /**
     * Menu lists keyed by pager position, so returning to a page reuses its list instead of
     * requesting it again; created in setupPager before the first menu request.
     */
    private SparseArray menuCache;
    private List<LessonMenu> menus;
    /**
     * Schedule id that loadLessonMenu requests; set from the intent schedule and then from each
     * selected page before that page's menu is loaded.
     */
    private long scheduleId;
    /**
     * The pending class_member request, kept so a new request can dispose the previous one.
     */
    private Disposable classMemberDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_start);
        // Views must be bound first because readIntentExtras writes the name, score, avatar and
        // rank adapter into them, and loadClassSchedules needs the schedule that readIntentExtras
        // reads.
        bindViews();
        readIntentExtras();
        loadClassSchedules();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On later resumes, such as coming back from a lesson or homework screen, the current
        // lesson's state and the member scores are fetched again.
        if (resumed) {
            if (schedule != null) {
                fetchScheduleInfo();
                loadClassMembers();
            }
        } else {
            resumed = true;
        }
    }

    /**
     * Asks the server for the current schedule's details, and when the lesson has ended copies its
     * times into the shared schedule object and redraws everything that depends on it.
     */
    private void fetchScheduleInfo() {
        showProgress("正在加载...");
        ApiHandler.getBaseApi().commonJsonGet(AppHelper.getBaseUrl() + "get_schedule_info?schedule_id=" + schedule.schedule_id).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposableObserver<JsonObject>() {
            @Override
            public void onNext(JsonObject jsonObject) {
                // A reply whose retcode is not SUCC shows its description; either way the progress
                // indicator is hidden afterwards.
                if ("SUCC".equals(jsonObject.get("retcode").getAsString())) {
                    JsonObject dataObj = jsonObject.get("data").getAsJsonObject();
                    JsonObject scheduleObj = dataObj.get("schedule_dict").getAsJsonObject();
                    // Dates in the reply are parsed with this pattern, e.g. 2000-01-01 10:00:00.
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                    VsCacheEntity item = gson.fromJson(scheduleObj, VsCacheEntity.class);
                    // Only a reply that carries a real end changes anything: start, end and real
                    // end are copied into the existing schedule object, so pages, buttons and
                    // EntityHolder subscribers all see the lesson as over.
                    if (item.schedule_real_end != null) {
                        schedule.schedule_start = item.schedule_start;
                        schedule.schedule_end = item.schedule_end;
                        schedule.schedule_real_end = item.schedule_real_end;
                        if (pagerAdapter != null) {
                            pagerAdapter.notifyDataSetChanged();
                        }
                        updateButtonStates();
                        EventBus.getDefault().post(new EntityHolder(item));
                    }
                } else {
                    String description = jsonObject.get("description").getAsString();
                    toast(description);
                }
                hideProgress();
            }

            @Override
            public void onError(Throwable e) {
                hideProgress();
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Sets the homework and prepare buttons for the current schedule, using the same ended test
     * and the same tablet and phone layouts as onPageSelected.
     */
    private void updateButtonStates() {
        if (schedule == null) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        // 75 * 60 * 1000 is 4,500,000 ms, 75 minutes; a lesson starting at 10:00 with no real end
        // counts as ended from 11:15 plus one millisecond.
        if (schedule.schedule_real_end != null || currentTime > schedule.schedule_start.getTime() + 75 * 60 * 1000) {
            //课程结束
            if (Utils.isTablet(this)) {
                work.setVisibility(View.GONE);
                startPrepare.setVisibility(View.GONE);
                beforePrepare.setVisibility(View.VISIBLE);
                afterPrepare.setVisibility(View.VISIBLE);
                beforeWork.setVisibility(View.VISIBLE);
                afterWork.setVisibility(View.VISIBLE);
                beforeBg.setImageResource(R.drawable.stu_after_lesson_bg); // 上课后背景
            } else {
                afterWork.setImageResource(R.drawable.stu_lesson_after_bg2);
                afterPrepare.setVisibility(View.VISIBLE);
                afterWork.setEnabled(true);
            }
        } else {
            //课程没有结束
            if (Utils.isTablet(this)) {
                work.setVisibility(View.VISIBLE);
                beforePrepare.setVisibility(View.GONE);
                afterPrepare.setVisibility(View.GONE);
                beforeWork.setVisibility(View.GONE);
                afterWork.setVisibility(View.GONE);
                startPrepare.setVisibility(View.VISIBLE);
                beforeBg.setImageResource(R.drawable.stu_before_lesson_bg);
            } else {
                afterWork.setImageResource(R.drawable.stu_lesson_uncomplished2);
                afterPrepare.setVisibility(View.GONE);
                afterWork.setEnabled(false);
            }
        }
    }

    /**
     * Called once when the pager is first built: enters the current lesson at once while it has no
     * real end and less than 75 minutes have passed since its start. Only the upper bound is
     * checked, so a lesson not yet started also passes; one that began at 10:00 is entered at
     * 10:30 but not at 11:20.
     */
    private void enterClassIfOpen() {
        if (schedule != null) {
            long currentTime = System.currentTimeMillis();
            if (schedule.schedule_real_end == null && currentTime < schedule.schedule_start.getTime() + 75 * 60 * 1000) {
                enterClass(schedule);
            }
        }
    }

    /**
     * Fetches every schedule of the intent lesson's class and builds the pager from them; without
     * a schedule extra nothing is loaded and the pager stays empty.
     */
    private void loadClassSchedules() {
        if (schedule != null) {
            showProgress("正在加载...");
            ApiHandler.getBaseApi().commonJsonGet(AppHelper.getBaseUrl() + "single_class_schedule?vs_class_id=" + schedule.vs_class_id).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposableObserver<JsonObject>() {
                @Override
                public void onNext(JsonObject jsonObject) {
                    String retcode = jsonObject.get("retcode").getAsString();
                    if (TextUtils.equals(retcode, "SUCC")) {
                        JsonObject dataObj = jsonObject.get("data").getAsJsonObject();
                        JsonArray jsonArray = dataObj.get("list").getAsJsonArray();
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        // The list is replaced wholesale on each successful reply.
                        schedules = gson.fromJson(jsonArray, new TypeToken<List<VsCacheEntity>>() {
                        }.getType());
                        // Ascending start time makes pager positions run from the earliest lesson
                        // to the latest, so the left and right buttons step through lessons in
                        // time order.
                        Collections.sort(schedules, new Comparator() {
                            @Override
                            public int compare(Object o1, Object o2) {
                                return compareStart((VsCacheEntity) o1, (VsCacheEntity) o2);
                            }

                            public int compareStart(VsCacheEntity o1, VsCacheEntity o2) {
                                return Long.compare(o1.schedule_start.getTime(), o2.schedule_start.getTime());
                            }
                        });
                        // When the intent schedule has show set, every fetched schedule gets it
                        // too, so each page shows the in-class labels and enterClass uses the
                        // demo_enter_class endpoint.
                        if (schedule.show) {
                            for (VsCacheEntity item : schedules) {
                                item.show = true;
                            }
                        }
                        setupPager();
                    } else {
                        String description = jsonObject.get("description").getAsString();
                        toast(description);
                        // The screen cannot work without the schedule list, so a failed retcode
                        // closes it.
                        finish();
                    }

                    hideProgress();
                }

                @Override
                public void onError(Throwable e) {
                    Logger.d(e.getMessage());
                    e.printStackTrace();
                    hideProgress();
                }

                @Override
                public void onComplete() {
                }
            });
        }
    }

    /**
     * The first call creates the adapter and page listener, picks the start page, starts its
     * countdown, loads its menu and may enter the class; later calls only rebuild the pages.
     */
    private void setupPager() {
        // Page changes come from ivLeft and ivRight, which call setCurrentItem and so reach
        // onPageSelected below.
        viewPager.setLocked(true);
        if (pagerAdapter == null) {
            pagerAdapter = new LessonPagerAdapter();
            viewPager.setAdapter(pagerAdapter);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // The selected page's schedule becomes the shared current schedule, and its id
                    // is stored before loadLessonMenu reads it.
                    VsCacheEntity item = schedules.get(position);
                    schedule = item;
                    scheduleId = item.schedule_id;
                    long currentTime = System.currentTimeMillis();

                    // Here a lesson is still open up to and including exactly 75 minutes after its
                    // start, and the buttons switch to the not-yet-ended layout.
                    if (item.schedule_real_end == null && currentTime <= item.schedule_start.getTime() + 75 * 60 * 1000) {
                        //课程没有结束
                        if (Utils.isTablet(LessonStartActivity.this)) {
                            work.setVisibility(View.VISIBLE);
                            beforePrepare.setVisibility(View.GONE);
                            afterPrepare.setVisibility(View.GONE);
                            beforeWork.setVisibility(View.GONE);
                            afterWork.setVisibility(View.GONE);
                            startPrepare.setVisibility(View.VISIBLE);
                            beforeBg.setImageResource(R.drawable.stu_before_lesson_bg);
                        } else {
                            afterWork.setImageResource(R.drawable.stu_lesson_uncomplished2);
                            afterPrepare.setVisibility(View.GONE);
                            afterWork.setEnabled(false);
                        }
                        // Only an open lesson gets a countdown; startCountDown itself returns
                        // early unless the page has a label and the lesson starts later today.
                        startCountDown(currentTime, item.schedule_start.getTime(), position);
                    } else {
                        //课程结束
                        if (Utils.isTablet(LessonStartActivity.this)) {
                            work.setVisibility(View.GONE);
                            startPrepare.setVisibility(View.GONE);
                            beforePrepare.setVisibility(View.VISIBLE);
                            afterPrepare.setVisibility(View.VISIBLE);
                            beforeWork.setVisibility(View.VISIBLE);
                            afterWork.setVisibility(View.VISIBLE);
                            beforeBg.setImageResource(R.drawable.stu_after_lesson_bg); // 上课后背景
                        } else {
                            afterWork.setImageResource(R.drawable.stu_lesson_after_bg2);
                            afterPrepare.setVisibility(View.VISIBLE);
                            afterWork.setEnabled(true);
                        }
                    }
                    // A cached list means the menu was fetched before for this position, so the
                    // icons are redrawn from it without a request.
                    Object cache = menuCache.get(position);
                    if (cache == null) {
                        loadLessonMenu(position);
                    } else {
                        menus = (List<LessonMenu>) cache;
                        updateMenuIcons();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            // The intent's lesson, or the first page when the list lacks it; the list's copy
            // becomes the current schedule, so a refresh of it reaches the page.
            currentIndex = Math.min(Math.max(schedules.indexOf(schedule), 0), schedules.size() - 1);
            if (currentIndex >= 0) {
                schedule = schedules.get(currentIndex);
            }
            // Capacity equals the page count, one slot per position.
            menuCache = new SparseArray(schedules.size());
            // Selecting the page makes the current schedule follow it through onPageSelected.
            viewPager.setCurrentItem(currentIndex, true);
            // A countdown started here covers the case where setCurrentItem does not report a page
            // change, such as position 0 on a fresh adapter.
            startCountDown(System.currentTimeMillis(), schedule.schedule_start.getTime(), currentIndex);
            loadLessonMenu(currentIndex);
            enterClassIfOpen();
        } else {
            pagerAdapter.notifyDataSetChanged();
        }
        // Runs on every call so the buttons follow the possibly replaced current schedule.
        updateButtonStates();
    }

    /**
     * Writes a ticking countdown into the given page's label until the lesson starts. This is done
     * only for a lesson starting later on the same calendar day; an ended countdown is replaced
     * first.
     */
    private void startCountDown(long currentTime, long startTime, final int position) {
        // Positions without a stored label, or when no page has created the array yet, are
        // skipped.
        if (countDownViews == null || position < 0 || position >= countDownViews.length) {
            return;
        }
        // Only one ticker may run, so the previous page's countdown is stopped before another
        // page's countdown starts.
        if (countDownDisposable != null && !countDownDisposable.isDisposed()) {
            countDownDisposable.dispose();
        }
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        String currentDate = df.format(currentTime);
        String startDate = df.format(startTime);
        final TextView countView = countDownViews[position];
        if (countView == null) {
            return;
        }
        // Days are compared as yyyy-MM-dd strings of the two times, so a lesson at 00:30 tomorrow
        // seen at 23:50 gets no countdown.
        if (TextUtils.equals(currentDate, startDate)) {
            if (startTime > currentTime) {
                Observable.interval(1, TimeUnit.SECONDS).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Long>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                countDownDisposable = d;
                            }

                            @Override
                            public void onNext(Long aLong) {
                                // Remaining milliseconds, recomputed from the clock each tick
                                // instead of counted down; start 10:00:00 seen at 09:58:30 gives
                                // 90,000.
                                long count = startTime - System.currentTimeMillis();
                                // Once the start passes, the ticker stops after this last update
                                // of the label.
                                if (count <= 0) {
                                    countDownDisposable.dispose();
                                }
                                countView.setText(Utils.formatCountDownTime((int) count));
                            }

                            @Override
                            public void onError(Throwable e) {

                            }

                            @Override
                            public void onComplete() {

                            }
                        });
            } else {
                // A same-day lesson that has already started gets its pages rebuilt, so the page's
                // label switches to the in-class text; posting runs the rebuild on the main thread
                // after the current call returns.
                viewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        pagerAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Reads the intent extras; all of them, including the user and the member list, are read only
     * when a schedule extra is present.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        schedule = intent.getParcelableExtra("schedule");
        if (schedule != null) {
            scheduleId = schedule.schedule_id;
            user = (User) intent.getSerializableExtra("user");
            userList = (List<User>) intent.getSerializableExtra("user_list");
            // Picks out the students for the rank list from the intent's members.
            for (User item : userList) {
                if (TextUtils.equals(item.role, "学生")) {
                    students.add(item);
                }
            }
            // The list entry with the same user id supplies the user's score, avatar and name;
            // without a match the intent user's own values stay.
            for (User item : userList) {
                if (TextUtils.equals(item.user_id, user.user_id)) {
                    user.class_score = item.class_score;
                    user.head_img = item.head_img;
                    user.name = item.name;
                    break;
                }
            }
            nameView.setText(user.name);
            scoreView.setText(String.valueOf(user.class_score));
            GlideUtil.loadImage(this, user.head_img, headerView);
            // The rank adapter exists only when a schedule was passed, which parseMembers relies
            // on to decide whether to rebuild the rank list.
            rankList.setAdapter(rankAdapter = new RankAdapter());
            rankList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        }
    }

    /**
     * Requests the class's members so that scores and the rank list can be refreshed.
     */
    private void loadClassMembers() {
        if (schedule != null) {
            // Any earlier request still pending is disposed, so only the newest reply updates the
            // score and the rank list.
            if (classMemberDisposable != null && !classMemberDisposable.isDisposed()) {
                classMemberDisposable.dispose();
            }
            classMemberDisposable = ApiHandler.getBaseApi().commonJsonGet(AppHelper.getBaseUrl() + "class_member?vs_class_id=" + schedule.vs_class_id)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<JsonObject>() {
                                   @Override
                                   public void accept(JsonObject jsonObject) throws Exception {
                                       String retcode = jsonObject.get("retcode").getAsString();
                                       if (TextUtils.equals(retcode, "SUCC")) {
                                           parseMembers(jsonObject);
                                       } else {
                                           String description = jsonObject.get("description").getAsString();
                                           Utils.toast(LessonStartActivity.this, description);
                                       }
                                   }
                               },
                            new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    Logger.d("班级主页获取学员信息失败：" + throwable.getMessage());
                                    Utils.toast(LessonStartActivity.this, "获取学员信息失败");
                                    throwable.printStackTrace();
                                }
                            }
                    );
        }
    }

    /**
     * Replaces the member list from the reply, swaps in the user's own entry to refresh the shown
     * score, and rebuilds the student list for the rank adapter.
     */
    private void parseMembers(JsonObject jsonObject) {
        JsonObject dataObj = jsonObject.get("data").getAsJsonObject();
        JsonArray jsonArray = dataObj.get("list").getAsJsonArray();
        userList = new Gson().fromJson(jsonArray, new TypeToken<List<User>>() {
        }.getType());
        // The user object itself is replaced by the matching entry, so the user later passed to
        // LessonInfoActivity carries the new score.
        for (User item : userList) {
            if (TextUtils.equals(item.user_id, user.user_id)) {
                user = item;
                scoreView.setText(String.valueOf(user.class_score));
                break;
            }
        }

        // Rebuilt in the same way as in readIntentExtras, keeping only role 学生.
        if (rankAdapter != null) {
            students.clear();
            for (User item : userList) {
                if (TextUtils.equals(item.role, "学生")) {
                    students.add(item);
                }
            }
            rankAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Finds the views and wires their clicks; the tablet-only ivWork click is added only on
     * tablets.
     */
    private void bindViews() {
        viewPager = findViewById(R.id.viewPager);
        ImageView ivBack = findViewById(R.id.ivBack);
        beforeBg = findViewById(R.id.ivBeforeBg);
        work = findViewById(R.id.ivWork);
        beforeWork = findViewById(R.id.ivBeforeWork);
        afterWork = findViewById(R.id.ivAfterWork);
        beforePrepare = findViewById(R.id.ivBeforePrepare);
        afterPrepare = findViewById(R.id.ivAfterPrepare);
        startPrepare = findViewById(R.id.ivStartPrepare);
        ImageView ivLeft = findViewById(R.id.ivLeft);
        ImageView ivRight = findViewById(R.id.ivRight);
        ImageView ivRank = findViewById(R.id.ivRank);
        ImageView ivCut = findViewById(R.id.ivCut);
        ImageView ivError = findViewById(R.id.ivError);
        ImageView ivReport = findViewById(R.id.ivReport);
        TextView tvVersionCode = findViewById(R.id.tvVersionCode);
        headerView = findViewById(R.id.header);
        nameView = findViewById(R.id.tvName);
        scoreView = findViewById(R.id.tvScore);
        TextView tvRankTitle = findViewById(R.id.tvRankTitle);
        rankList = findViewById(R.id.rankList);

        ivBack.setOnClickListener(this);
        ivLeft.setOnClickListener(this);
        ivRight.setOnClickListener(this);
        beforeWork.setOnClickListener(this);
        afterWork.setOnClickListener(this);
        // throttleFirst passes the first tap and drops further taps for one second, so a double
        // tap opens one page rather than two.
        RxView.clicks(ivRank).throttleFirst(1, TimeUnit.SECONDS).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                selectedTitle = "PK排行榜";
                openMenuPage();
            }
        });
        RxView.clicks(ivCut).throttleFirst(1, TimeUnit.SECONDS).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                selectedTitle = "截屏笔记";
                openMenuPage();
            }
        });
        RxView.clicks(ivError).throttleFirst(1, TimeUnit.SECONDS).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                selectedTitle = "错题本";
                openMenuPage();
            }
        });
        RxView.clicks(ivReport).throttleFirst(1, TimeUnit.SECONDS).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                selectedTitle = "个人学习报告";
                openMenuPage();
            }
        });
        if (Utils.isTablet(this)) {
            RxView.clicks(work).throttleFirst(1, TimeUnit.SECONDS).subscribe(new Consumer<Object>() {
                @Override
                public void accept(Object o) throws Exception {
                    selectedTitle = "课前作业";
                    openMenuPage();
                }
            });
        }
        // Shows the app version name behind the 版本 label.
        tvVersionCode.setText(Utils.format("版本：V%s", Utils.getVersionName(this)));
    }

    /**
     * Fetches the menu list of the schedule in scheduleId and caches it under the given position;
     * it is applied to the icons only if that position is still shown.
     */
    private void loadLessonMenu(final int position) {
        ApiHandler.getBaseApi().commonJsonGet(AppHelper.getBaseUrl() + "schedule_menu?schedule_id=" + scheduleId).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposableObserver<JsonObject>() {
            @Override
            public void onNext(JsonObject jsonObject) {
                String retcode = jsonObject.get("retcode").getAsString();
                if (TextUtils.equals(retcode, "SUCC")) {
                    JsonObject dataObj = jsonObject.get("data").getAsJsonObject();
                    JsonArray jsonArray = dataObj.get("list").getAsJsonArray();
                    Gson gson = new Gson();
                    List<LessonMenu> list = gson.fromJson(jsonArray, new TypeToken<List<LessonMenu>>() {
                    }.getType());
                    // Cached even for a page no longer shown, so returning to it needs no new
                    // request.
                    menuCache.put(position, list);
                    // A late reply for a page no longer shown is only cached.
                    if (position == viewPager.getCurrentItem()) {
                        menus = list;
                        updateMenuIcons();
                    }
                } else {
                    String description = jsonObject.get("description").getAsString();
                    toast(description);
                    // A failed retcode closes the screen, since its buttons need the menu list.
                    finish();
                }
            }

            @Override
            public void onError(Throwable e) {
                toast(e.getMessage());
                e.printStackTrace();
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Sets the prepare icons from the finish flags of the current menu list; an empty or missing
     * list leaves the icons as they are.
     */
    private void updateMenuIcons() {
        if (menus == null || menus.size() == 0) {
            return;
        }
        for (LessonMenu menu : menus) {
            if (TextUtils.equals(menu.group, "课前作业")) {
                // is_finish equal to 1 selects the finished icon, any other value the unfinished
                // one; on tablets the start-prepare icon follows the before-lesson group too.
                if (menu.is_finish == 1) {
                    if (Utils.isTablet(this)) {
                        startPrepare.setImageResource(R.drawable.stu_lesson_prepare);
                    }
                    beforePrepare.setImageResource(R.drawable.stu_lesson_prepare);
                } else {
                    if (Utils.isTablet(this)) {
                        startPrepare.setImageResource(R.drawable.stu_lesson_prepare_error);
                    }
                    beforePrepare.setImageResource(R.drawable.stu_lesson_prepare_error);
                }
            } else if (TextUtils.equals(menu.group, "课后作业")) {
                if (menu.is_finish == 1) {
                    afterPrepare.setImageResource(R.drawable.stu_lesson_prepare);
                } else {
                    afterPrepare.setImageResource(R.drawable.stu_lesson_prepare_error);
                }
            }
        }
    }

    /**
     * Handles plain clicks for the back, left, right and homework buttons; the rank, note,
     * error-book and report buttons use throttled Rx clicks instead.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivAfterWork:
                selectedTitle = "课后作业";
                openMenuPage();
                break;
            case R.id.ivBack:
                finish();
                break;
            case R.id.ivBeforeWork:
                selectedTitle = "课前作业";
                openMenuPage();
                break;
            case R.id.ivLeft:
                if (schedules == null || schedules.size() == 0) {
                    toast("暂无更多课程");
                } else {
                    // If setupPager has not chosen a page yet, the position comes from the current
                    // schedule's index in the list.
                    if (currentIndex == -1) {
                        currentIndex = schedules.indexOf(schedule);
                    }
                    // Already at the first page, a left click does nothing; each step moves one
                    // page and triggers onPageSelected.
                    if (currentIndex > 0) {
                        viewPager.setCurrentItem(--currentIndex, true);
                    }
                }
                break;
            case R.id.ivRight:
                if (schedules == null || schedules.size() == 0) {
                    toast("暂无更多课程");
                } else {
                    if (currentIndex == -1) {
                        currentIndex = schedules.indexOf(schedule);
                    }
                    // Stops at the last index, e.g. with five lessons the right button stops at
                    // position 4.
                    if (currentIndex < schedules.size() - 1) {
                        viewPager.setCurrentItem(++currentIndex, true);
                    }
                }
                break;
            case R.id.ivWork:
                selectedTitle = "课前作业";
                openMenuPage();
                break;
        }
    }

    /**
     * Opens the page named by selectedTitle for the current schedule; without a schedule or a
     * loaded menu list it only shows a toast.
     */
    private void openMenuPage() {
        if (schedule == null || menus == null || menus.size() == 0) {
            Utils.toast(this, "课程信息为空");
            return;
        }
        // These four titles name entries shared by both lesson states, which on phones are opened
        // straight from the menu entry's url.
        boolean isPublicPage = TextUtils.equals(selectedTitle, "PK排行榜")
                || TextUtils.equals(selectedTitle, "截屏笔记") || TextUtils.equals(selectedTitle, "错题本")
                || TextUtils.equals(selectedTitle, "个人学习报告");
        // On phones a title with a matching menu name opens its url in a web view; without a match
        // the method falls through to the lesson info screen.
        if (!Utils.isTablet(this) && isPublicPage) {
            for (LessonMenu menu : menus) {
                if (TextUtils.equals(menu.name, selectedTitle)) {
                    String url = menu.url;
                    WebViewUtil.openView(url);
                    return;
                }
            }
        }

        // Tablets open LessonInfoActivity and phones LessonInfoActivity2; both get the title,
        // lesson name, class id, menu list and user.
        Intent intent = new Intent(this, Utils.isTablet(this) ? LessonInfoActivity.class : LessonInfoActivity2.class);
        intent.putExtra("select_title", selectedTitle);
        intent.putExtra("lesson_name", schedule.schedule_name);
        intent.putExtra("vs_class_id", schedule.vs_class_id);
        long currentTime = System.currentTimeMillis();

        // Before the lesson ends, after-homework entries are left out of a copy of menus. The
        // list in menuCache keeps them for when the lesson has ended.
        if (schedule.schedule_real_end == null && currentTime <= schedule.schedule_start.getTime() + 75 * 60 * 1000) {
            List<LessonMenu> beforeMenus = new ArrayList<>(menus);
            ListIterator<LessonMenu> iterator = beforeMenus.listIterator();
            while (iterator.hasNext()) {
                LessonMenu next = iterator.next();
                if (TextUtils.equals(next.group, "课后作业")) {
                    iterator.remove();
                }
            }
            intent.putExtra("menus", (Serializable) beforeMenus);
        } else {
            intent.putExtra("menus", (Serializable) menus);
        }

        intent.putExtra("user", user);
        startActivity(intent);
    }

    /**
     * Asks the server how to enter the given lesson and hands a successful reply to
     * handleEnterData; the parameter hides the schedule field inside this method.
     */
    private void enterClass(VsCacheEntity schedule) {
        showProgress("正在获取数据...");
        // show selects the demo_enter_class endpoint, otherwise query_schedule_args; both take the
        // schedule id.
        String url = AppHelper.getBaseUrl() + (schedule.show ?
                "demo_enter_class?schedule_id=" : "query_schedule_args?schedule_id=") + schedule.schedule_id;
        ApiHandler.getBaseApi().commonJsonGet(url).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposableObserver<JsonObject>() {
            @Override
            public void onNext(JsonObject jsonObject) {
                String retcode = jsonObject.get("retcode").getAsString();
                if (TextUtils.equals(retcode, "SUCC")) {
                    handleEnterData(jsonObject);
                } else {
                    String description = jsonObject.get("description").getAsString();
                    toast(description);
                }
                hideProgress();
            }

            @Override
            public void onError(Throwable e) {
                toast(e.getMessage());
                e.printStackTrace();
                hideProgress();
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * EventBus subscriber run on the main thread: claims the works credit for the current schedule
     * and then reloads the members so the new score shows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScoreRefresh(ScoreRefreshEvent event) {
        if (this.schedule == null) {
            return;
        }
        // Unlike the other requests this URL starts from Utils.getBaseUrl with a /vschool path,
        // and uses the schedule's obj_id as the works object.
        String url = Utils.getBaseUrl(this) + "/vschool/receive_credit?vs_class_id=" + this.schedule.vs_class_id + "&obj_type=works&obj_id=" + this.schedule.obj_id;
        ApiHandler.getBaseApi().commonJsonGet(url).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposableObserver<JsonObject>() {
            @Override
            public void onNext(JsonObject jsonObject) {
                String retcode = jsonObject.get("retcode").getAsString();
                if (TextUtils.equals(retcode, "SUCC")) {
                    // Only a successful claim reloads the members; a failed retcode is ignored
                    // silently.
                    loadClassMembers();
                }
            }

            @Override
            public void onError(Throwable e) {
                toast(e.getMessage());
                e.printStackTrace();
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Turns the entry reply into navigation. The command in data.args picks the live class room or
     * the replay, and any other command only shows args.message if present. The video url and
     * lesson type come from the schedule field, not from the schedule given to enterClass.
     */
    private void handleEnterData(JsonObject jsonData) {
        Logger.d("上课数据：" + jsonData.toString());
        JsonObject data = jsonData.get("data").getAsJsonObject();
        JsonObject args = data.get("args").getAsJsonObject();
        String command = args.get("command").getAsString();
        // The video url is forced to https before its cache file name is derived, so the cache
        // lookup uses the same form as the saved file.
        String m3u8Url = toHttps(schedule.video_url);
        String vgaUrl = m3u8Url + "&vga=HD";

        // If a cached file exists under that name the plain url is kept; otherwise the vga=HD
        // variant is used.
        String fileName = VideoCache.getFileName(m3u8Url);
        boolean downloaded = new File(VideoCache.getCacheDir(AppHelper.getApp()), fileName).exists();

        // 本地没有缓存时改用带 vga=HD 参数的地址
        if (!downloaded) {
            m3u8Url = vgaUrl;
        }

        // enter_class_room opens the live class with its start time, socket url and http urls,
        // where video and screen cut are enabled only for schedule_type 0; review_video opens the
        // replay with all of args passed as data.
        if (TextUtils.equals("enter_class_room", command)) {
            String startAt = args.get("start_at").getAsString();
            String ws_url = args.get("ws_url").getAsString();
            JsonObject http_urls = args.get("http_urls").getAsJsonObject();

            // 上课
            ARouter.getInstance()
                    .build("/jalrorixWangXiao/openClass")
                    .withString("start_at", startAt)
                    .withBoolean("hasCamera", false)
                    .withBoolean("hasIM", false)
                    .withBoolean("forceFullscreen", true)
                    .withBoolean("hide_share", true)
                    .withString("ws_url", ws_url)
                    .withString("video_url", m3u8Url)
                    .withString("http_urls", http_urls.toString())
                    .withBoolean("hasVideo", schedule.schedule_type == 0)
                    .withBoolean("hasScreenCut", schedule.schedule_type == 0)
                    .withBoolean("isBigClass", true)
                    .withBoolean("hasLockView", false)
                    .withBoolean("hasFastEvaluation", false)
                    .navigation();
        } else if (TextUtils.equals("review_video", command)) {
            // 回放
            ARouter.getInstance()
                    .build("/jalrorixWangXiao/reviewClass")
                    .withBoolean("hasCamera", false)
                    .withBoolean("hasIM", false)
                    .withBoolean("forceFullscreen", true)
                    .withString("video_url", m3u8Url)
                    .withString("data", args.toString())
                    .navigation();
        } else if (args.has("message")) {
            String tips = args.get("message").getAsString();
            if (!TextUtils.isEmpty(tips)) {
                toast(tips);
            }
        }
    }

    private String toHttps(String url) {
        if (!url.contains("https")) {
            return url.replace("http", "https");
        }
        return url;
    }


    /**
     * Builds one page per sorted schedule. Each page shows its class, lesson, time and a state
     * label, and its start button either enters the current schedule or shows 课程未开始. Because
     * getItemPosition always returns POSITION_NONE, every notifyDataSetChanged destroys and
     * rebuilds the live pages, which is how refreshed schedule data and the passing time reach the
     * labels.
     */
    class LessonPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return schedules == null ? 0 : schedules.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, final int position) {
            View view = getLayoutInflater().inflate(R.layout.layout_start_lesson_item, container, false);
            final VsCacheEntity item = schedules.get(position);
            ImageView ivClock = view.findViewById(R.id.ivClock);
            TextView tvClassName = view.findViewById(R.id.tvClassName);
            TextView tvClassId = view.findViewById(R.id.tvClassId);
            LabelView tvLessonTime = view.findViewById(R.id.tvLessonTime);
            TextView tvLessonName = view.findViewById(R.id.tvLessonName);
            TextView tvStartLesson = view.findViewById(R.id.tvStartLesson);
            TextView tvLessonDuration = view.findViewById(R.id.tvLessonDuration);
            ImageView ivStartLesson = view.findViewById(R.id.ivStartLesson);

            tvClassName.setText(item.vs_class_name);
            tvClassId.setText(Utils.format("ID（%d）", item.vs_class_id));
            tvLessonName.setText(item.schedule_name);
            // canEnter ends up false only for a lesson on a later day that has not started; that
            // page's button then only shows a toast.
            boolean canEnter = true;
            // With show set, the page always looks in class and its button enters without any time
            // check.
            if (item.show) {
                tvStartLesson.setText("去上课");
                tvLessonDuration.setText("上课中");
                RxView.clicks(ivStartLesson).throttleFirst(1, TimeUnit.SECONDS)
                        .subscribe(new Consumer<Object>() {
                            @Override
                            public void accept(Object o) throws Exception {
                                // Enters the activity's current schedule, which onPageSelected
                                // keeps in step with the shown page, not necessarily this page's
                                // item.
                                enterClass(schedule);
                            }
                        });
            } else {
                long currentTime = System.currentTimeMillis();
                // Ended lessons hide the time and clock and show the replay label plus the
                // lesson's total score as credits, e.g. +3学分.
                if (item.schedule_real_end != null || currentTime > item.schedule_start.getTime() + 75 * 60 * 1000) {
                    tvLessonTime.setVisibility(View.INVISIBLE);
                    ivClock.setVisibility(View.INVISIBLE);
                    tvStartLesson.setText("观看回放");
                    tvLessonDuration.setText(Utils.format("+%d学分", item.total_score));
                } else {
                    tvLessonTime.setVisibility(View.VISIBLE);
                    ivClock.setVisibility(View.VISIBLE);
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    String currentDate = df.format(currentTime);
                    long startTime = item.schedule_start.getTime();
                    String startDate = df.format(item.schedule_start.getTime());
                    // A future lesson on another day shows 未开始 with its date; e.g. seen on the
                    // 1st, a lesson on the 2nd at 10:00 shows its yyyy-MM-dd date.
                    if (!TextUtils.equals(currentDate, startDate) && startTime > currentTime) {
                        //课程时间不是当天
                        tvStartLesson.setText("未开始");
                        tvLessonDuration.setText(startDate);
                        canEnter = false;
                    } else {
                        // A lesson that has started but is not over shows 去上课 and 上课中.
                        if (startTime < currentTime) {
                            tvStartLesson.setText("去上课");
                            tvLessonDuration.setText("上课中");
                        } else {
                            // Within 15 minutes (900,000 ms) of the start the label already reads
                            // 去上课: for a 10:00 start it shows at 09:50 but not at 09:40, which
                            // shows 开始上课.
                            if (currentTime > startTime - 15 * 60 * 1000) {
                                tvStartLesson.setText("去上课");
                            } else {
                                tvStartLesson.setText("开始上课");
                            }
                            // The initial remaining time until the start; startCountDown keeps
                            // this label ticking for the selected page.
                            tvLessonDuration.setText(Utils.formatCountDownTime((int) (startTime - currentTime)));
                            // The array is sized once from the page count at that moment and kept
                            // across rebuilds.
                            if (countDownViews == null) {
                                countDownViews = new TextView[getCount()];
                            }
                            countDownViews[position] = tvLessonDuration;
                        }
                        canEnter = true;
                    }
                    // Shows the start and end as a clock range, e.g. 10:00-11:00.
                    tvLessonTime.setText(Utils.format("%s-%s", Utils.timeFormat(item.schedule_start.getTime(), "HH:mm"), Utils.timeFormat(item.schedule_end.getTime(), "HH:mm")));
                }
                final boolean enterable = canEnter;
                RxView.clicks(ivStartLesson).throttleFirst(1, TimeUnit.SECONDS)
                        .subscribe(new Consumer<Object>() {
                            @Override
                            public void accept(Object o) throws Exception {
                                // The flag is fixed when the page is built; a rebuild after
                                // notifyDataSetChanged recomputes it.
                                if (enterable) {
                                    enterClass(schedule);
                                } else {
                                    toast("课程未开始");
                                }
                            }
                        });
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Destroyed pages are removed from the container; with POSITION_NONE this happens to
            // all live pages on each data change.
            container.removeView((View) object);
        }

        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            return view == o;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Reports every page as changed, so no old page view is ever reused after
            // notifyDataSetChanged.
            return POSITION_NONE;
        }
    }

    /**
     * Holds the avatar, name, score and divider views of one rank row.
     */
    class StudentViewHolder extends RecyclerView.ViewHolder {
        CircleImageView avatar;
        TextView nickName;
        TextView score;
        View divider;

        StudentViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.header);
            nickName = itemView.findViewById(R.id.tvNickName);
            score = itemView.findViewById(R.id.tvScore);
            divider = itemView.findViewById(R.id.divider);
        }
    }

    /**
     * Shows the students in list order, capped at ten rows, each with avatar, name and class
     * score.
     */
    class RankAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            // With 12 students only the first 10 are shown; with 3, all 3.
            return Math.min(students.size(), 10);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return inflateHolder(parent, viewType);
        }

        @NonNull
        public StudentViewHolder inflateHolder(@NonNull ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.layout_stu_rank_item, parent, false);
            return new StudentViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindStudent((StudentViewHolder) holder, position);
        }

        public void bindStudent(@NonNull StudentViewHolder holder, int position) {
            // The bottom row hides its divider, e.g. position 9 with ten rows or position 2 with
            // three.
            if (position == getItemCount() - 1) {
                holder.divider.setVisibility(View.INVISIBLE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }
            User item = students.get(position);
            holder.nickName.setText(item.name);
            holder.score.setText(String.valueOf(item.class_score));
            GlideUtil.loadImage(LessonStartActivity.this, item.head_img, holder.avatar);
        }
    }

    /**
     * Stops the device login and the countdown ticker when the screen closes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        DeviceManager.getInstance().stopLogin();
        // Logs out the user passed in by the intent; without a schedule extra none was read.
        if (user != null) {
            DeviceManager.getInstance().logout(user.user_id);
        }
        // Disposing again after the ticker has already stopped itself has no further effect.
        if (countDownDisposable != null) {
            countDownDisposable.dispose();
        }
    }
}
