/*
 * Shows today's lessons as a swipeable page list and keeps them in step with a classroom device
 * session. On start it creates the video cache directory on an I/O thread, then starts the device
 * SDK, a Wi-Fi multicast lock and a server clock check, and picks logged-in or login mode from a
 * saved preference. The lessons shown are rebuilt by refreshSchedules from three sources chosen by
 * displayMode: today's locally cached lessons, demo lessons fetched by class id, and the logged-in
 * student's lessons fetched from the server. The inner DownloadCallback turns session events into
 * progress updates and opens or closes the progress, download-state and check pages. All Rx work
 * is held in one CompositeDisposable and, with the device session, torn down in onDestroy.
 */
package com.valletix.student.ui.student;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.valletix.student.R;
import com.valletix.student.bean.AssignResult;
import com.valletix.student.bean.AssignStatus;
import com.valletix.student.bean.DemoProfile;
import com.valletix.student.bean.EntityHolder;
import com.valletix.student.bean.LoginState;
import com.valletix.student.cache.CacheManager;
import com.valletix.student.cache.ScheduleController;
import com.valletix.student.cache.VsCacheEntity;
import com.valletix.student.device.DeviceManager;
import com.valletix.student.device.DeviceSessionManager;
import com.valletix.student.model.User;
import com.valletix.student.model.UserProfile;
import com.valletix.student.ui.assist.LoginActivity;
import com.valletix.student.ui.assist.LogoutActivity;
import com.valletix.student.ui.invite.InviteActivity;
import com.valletix.student.util.AppHelper;
import com.valletix.student.util.DeviceUtil;
import com.valletix.student.view.XCircleIndicator;
import com.jalrorix.commonlib.activity.AbsFunctionActivity;
import com.jalrorix.commonlib.common.ApiHandler;
import com.jalrorix.commonlib.dialog.DialogUtil;
import com.jalrorix.tools.LoggerUtil;
import com.jalrorix.tools.TimeUtil;
import com.jalrorix.util.FileUtil;
import com.jalrorix.util.PreferenceUtil;
import com.jalrorix.util.Utils;
import com.jalrorix.videocache.VideoCache;
import com.yarolegovich.discretescrollview.DiscreteScrollView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TodaySchedulesActivity extends AbsFunctionActivity implements TodayLessonAdapter.OnTodayLessonClickListener {
    /**
     * Both views start null and are created lazily from their stubs the first time each is shown;
     * the null checks in showEmptyView and showListView rely on that.
     */
    private View emptyView, listView;
    private ViewStub emptyStub, listStub;
    private TextView loginText;
    /**
     * Only assigned once the list stub has been inflated, so it must not be touched before
     * showListView has run.
     */
    private XCircleIndicator pageIndicator;
    private TodayLessonAdapter adapter;
    /**
     * Registered on the downloader in initWifiAndSdk and removed again in onDestroy with the same
     * instance.
     */
    private DownloadCallback downloadCallback;
    private DeviceSessionManager downloader;
    /**
     * Null until initServices has run; onLocalLoaded and onDestroy use it, so the cache-ready step
     * must come first.
     */
    private ScheduleController scheduleCache;
    /**
     * Held from initWifiAndSdk until onDestroy, where it is released only if it was created.
     */
    private WifiManager.MulticastLock multicastLock;
    private DialogUtil.LoadingDialog loadingDialog;
    /**
     * Class ids from the latest DemoProfile event; loadDemoSchedules sends this array as JSON text
     * in the query string.
     */
    private JsonArray demoClassIds;
    /**
     * Filled from the cached user file while building the student schedule URL; stays null until
     * then, which makes applyStudentSchedules skip the name and onClassMembersResponse find no
     * matching member.
     */
    private UserProfile userInfo;
    private boolean isIdle = true;//判断当前是否处于空闲状态
    /**
     * Index of the page currently centred in the scroller, kept by onPageChanged and read each
     * second by tick.
     */
    private int currentPosition;
    /**
     * Filled from the demo request; progress and show are forced on each entry before it is
     * displayed.
     */
    private List<VsCacheEntity> demoSchedules = new ArrayList<>();//演示课程
    /**
     * Filled from the student schedule request and shown only when displayMode is 3.
     */
    private List<VsCacheEntity> studentSchedules = new ArrayList<>();//学生课程
    private CompositeDisposable disposables = new CompositeDisposable();//管理RXjava生命周期

    private int displayMode = 0;// 0:未登录  1:未登录且有演示课程  2:演示账号  3:已登录
    /**
     * Rebuilt from scratch on every refreshSchedules call and handed to the adapter; tick,
     * onLessonUpdate and onEntityCached read and change entries in it directly.
     */
    private List<VsCacheEntity> schedules = new ArrayList<>();//当前显示的所有课程

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the screen may turn off while lessons count down on an unattended
        // device.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//打开屏幕常亮
        setContentView(R.layout.activity_today_lesson);
        initViews();
        // Must follow initViews because the later callbacks write to loginText and the view stubs.
        prepareData();
    }

    //初始化视图
    private void initViews() {
        ImageView loginBg = findViewById(R.id.iv_login_bg);
        ImageView allBg = findViewById(R.id.iv_all_bg);
        loginText = findViewById(R.id.tv_login);
        TextView version = findViewById(R.id.tvVersionCode);
        emptyStub = findViewById(R.id.vs_lesson_empty);
        listStub = findViewById(R.id.vs_lesson_list);
        // The login background opens either the login or the logout page depending on displayMode
        // at click time.
        loginBg.setOnClickListener(this::openLogin);
        allBg.setOnClickListener(this::openAllLessons);
        // Shows the app's version name in the footer, for example a version name of 2.1 gives the
        // text with V2.1.
        version.setText(Utils.format("版本：V%s", Utils.getVersionName(this)));
    }

    private void openLogin(View view) {//跳转至登录或退出界面
        // Only displayMode 3 counts as logged in here; the demo modes 1 and 2 still open the login
        // page.
        startActivity(new Intent(this, displayMode == 3 ? LogoutActivity.class : LoginActivity.class));
    }

    private void openAllLessons(View view) {//跳转至全部课程界面
        startActivity(new Intent(this, AllLessonActivity.class));
    }

    private void prepareData() {//准备数据
        // 建立缓存目录
        Disposable disposable = Observable.<Boolean>create(emitter -> ensureCacheDir(emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCacheReady, TodaySchedulesActivity::logError);
        disposables.add(disposable);
    }

    /**
     * Emits true once the directory exists or creation was attempted; the emitted value itself is
     * ignored by onCacheReady.
     */
    private void ensureCacheDir(ObservableEmitter<Boolean> emitter) throws Exception {//创建缓存文件夹并调用onCacheReady方法
        File dir = VideoCache.getCacheDir(this);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        emitter.onNext(true);
    }

    private void onCacheReady(Boolean ready) throws Exception {//缓存目录就绪
        // 系统初始化
        initServices();
        // The saved flag defaults to false, so a fresh install always enters login mode.
        if (PreferenceUtil.getSharePref(this, "user_login", false))//是否保存用户登录信息
            enterLoggedInMode();
        else enterLoginMode();
    }

    /**
     * Shared error handler for the cache setup; it logs only the throwable's text.
     */
    private static void logError(Throwable throwable) throws Exception {
        LoggerUtil.e(throwable.toString());
    }

    //初始化服务
    private void initServices() {
        initWifiAndSdk();
        // Starts the server clock check in parallel with the rest of start-up; its answer may
        // arrive after the lessons are shown.
        syncServerTime();
    }

    //初始化Wifi及SDK
    private void initWifiAndSdk() {//初始化Wifi
        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (manager != null) {
            // A multicast lock lets the Wi-Fi radio keep multicast packets, which the device
            // session may need to see other devices on the network.
            multicastLock = manager.createMulticastLock("student");
            multicastLock.acquire();
        }
        //初始化SDK
        DeviceManager.getInstance().start(DeviceUtil.getDeviceUuid());
        downloader = DeviceManager.getInstance().getHandler();
        downloadCallback = new DownloadCallback();
        // The callback is attached before online checking starts, so events from the first check
        // reach this screen.
        downloader.addListener(downloadCallback);
        scheduleCache = downloader.getScheduleQueue();
        DeviceManager.getInstance().startOnlineCheck();//检查SDK在线状态
        LoggerUtil.e("应用版本号: " + Utils.getVersionCode(this));
        if (manager != null) {
            String ssid = manager.getConnectionInfo().getSSID();
            // Android reports a UTF-8 SSID wrapped in double quotes; for example a reported value
            // of "lab" in quotes is logged as lab. Names without both quotes are logged unchanged.
            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {//截取SSID
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            LoggerUtil.e("wifi名称: " + ssid);
        }
    }

    private void enterLoggedInMode() {//已登陆
        // Sets the mode before loading, so refreshSchedules will show only studentSchedules when
        // the response arrives.
        displayMode = 3;
        loadStudentSchedules();
    }

    private void enterLoginMode() {//进入登录模式
        // Resets to plain login mode; a later DemoProfile event can raise it to 1 or 2.
        displayMode = 0;
        loginText.setText("用户登录");
        // 加载本地课程
        Disposable disposable = Observable.<List<VsCacheEntity>>create(emitter -> loadLocalSchedules(emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onLocalLoaded);
        disposables.add(disposable);
    }

    private void loadLocalSchedules(ObservableEmitter<List<VsCacheEntity>> emitter) throws Exception {//加载本地课表
        emitter.onNext(readTodaySchedules());
    }


    /**
     * Shows the local lessons first and then asks the schedule queue to load class ids.
     */
    private void onLocalLoaded(List entities) throws Exception {
        refreshSchedules(entities);
        scheduleCache.loadClassIds();
    }

    private void refreshSchedules(List<VsCacheEntity> entities) {//刷新课表
        // Which lists go in depends only on displayMode: 0 takes the given entities, 1 takes demo
        // lessons followed by the given entities, 2 takes demo lessons only, and 3 takes student
        // lessons only. In modes 2 and 3 the argument is not read, which is why callers there pass
        // null.
        schedules.clear();
        if (displayMode == 1 || displayMode == 2)
            schedules.addAll(demoSchedules);
        if (displayMode == 0 || displayMode == 1)
            schedules.addAll(entities);
        if (displayMode == 3)
            schedules.addAll(studentSchedules);
        // An empty result in any mode shows the empty page with its invite button instead of the
        // list.
        if (schedules.size() == 0) {
            showEmptyView();
        } else {
            showListView();
        }
    }

    private void showEmptyView() {//展示空数据
        // A ViewStub can be inflated only once, so the inflated view is kept and merely shown or
        // hidden afterwards.
        if (emptyView == null) {
            emptyView = emptyStub.inflate();
            emptyView.findViewById(R.id.iv_invite).setOnClickListener(this::openInvite);
        }
        emptyView.setVisibility(View.VISIBLE);
        if (listView != null)
            listView.setVisibility(View.GONE);
    }

    private void openInvite(View view) {
        startActivity(new Intent(this, InviteActivity.class));
    }

    private void showListView() {
        if (listView == null) {
            initListView();
        }
        listView.setVisibility(View.VISIBLE);
        // The indicator is given one page more than there are lessons.
        pageIndicator.setPageCount(schedules.size() + 1);
        // The adapter receives the same list object that refreshSchedules rebuilds, so later
        // in-place edits to entries show after a notify call.
        adapter.setLessons(schedules);
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }

    private void initListView() {
        // Inflated once; the indicator and scroller are looked up afterwards because they live
        // inside the inflated layout.
        listView = listStub.inflate();
        pageIndicator = findViewById(R.id.indicator);
        DiscreteScrollView discreteScrollView = findViewById(R.id.discreteScrollView);
        adapter = new TodayLessonAdapter();
        discreteScrollView.setAdapter(adapter);
        adapter.setListener(this);
        ((DefaultItemAnimator) discreteScrollView.getItemAnimator()).setSupportsChangeAnimations(false);//关闭更新动画
        discreteScrollView.setItemTransitionTimeMillis(150);//滚动速度
        discreteScrollView.setItemTransformer(new ScaleTransformer(getApplicationContext(), true));//动画风格 放大效果
        // Six pages on each side are kept laid out ahead of time.
        discreteScrollView.setOffscreenItems(6);//加载的Item数
        discreteScrollView.addOnItemChangedListener((viewHolder, position) -> {
            onPageChanged(viewHolder, position);
        });
        discreteScrollView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Any state other than idle, dragging or settling, sets the flag false so tick
                // skips refreshing while the user scrolls.
                isIdle = (newState == RecyclerView.SCROLL_STATE_IDLE);
            }
        });
        // The ticker is started here rather than in onCreate, so it runs only once a list exists
        // and is started a single time.
        startTicker();
    }

    private void onPageChanged(RecyclerView.ViewHolder viewHolder, int position) {
        currentPosition = position;
        // The stored position is what tick uses to pick the lesson to refresh.
        pageIndicator.setCurrentPage(position);

    }

    private void startTicker() {//每秒刷新当前课程状态
        Disposable disposable = Observable.interval(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::tick);
        disposables.add(disposable);
    }

    private void tick(Long aLong) throws Exception {
        // Refreshes only the centred card, only while scrolling has stopped, and only if the index
        // is still inside the current list after a rebuild.
        if (currentPosition < schedules.size() && isIdle) {//当前页面停止滚动
            VsCacheEntity entity = schedules.get(currentPosition);
            long startTime = entity.schedule_start.getTime();
            // Only lessons that have not yet started are refreshed; once the start time has passed
            // the card is no longer redrawn by the ticker.
            if (System.currentTimeMillis() < startTime) {
                // The payload lets the adapter rebind just the state part of the card instead of
                // the whole item.
                adapter.notifyItemChanged(currentPosition, "updateState");
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleDemoData(DemoProfile demoProfile) {//处理演示课程数据
        // Class ids are stored before anything else because loadDemoSchedules reads them from the
        // field.
        demoClassIds = demoProfile.getDemo_class_id();
        // A non-demo profile triggers the demo lesson request here and sets mode 1, so demo
        // lessons appear before the local ones; a demo profile only sets mode 2.
        if (!demoProfile.isDemoProfile())
            loadDemoSchedules();
        displayMode = demoProfile.isDemoProfile() ? 2 : 1;
    }

    private void loadDemoSchedules() {//加载演示课程
        // With no class ids there is nothing to request, so it only logs and leaves the current
        // list as it is.
        if (demoClassIds == null || demoClassIds.size() < 1) {
            LoggerUtil.d("演示课程不存在");
            return;
        }
        String url = AppHelper.getBaseUrl() + "class_future_schedule";
        // The id array is sent as its JSON text, URL-encoded; for example the array [3,7] becomes
        // %5B3%2C7%5D in the query.
        String classIds = demoClassIds.toString();
        String encode = Uri.encode(classIds);
        url += "?vs_class_ids=" + encode + "&days=-1";
        // The loading dialog is shown only in demo-account mode; in mode 1 demo lessons load
        // silently behind the local ones.
        if (displayMode == 2)
            showLoading("数据加载中…");
        Disposable disposable = ApiHandler.getBaseApi()
                .commonJsonGet(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onDemoResponse, this::onDemoError);
        disposables.add(disposable);
    }

    private void onDemoResponse(JsonObject response) throws Exception {
        // Mirrors the condition in loadDemoSchedules, so the dialog is hidden only in the mode
        // where it was shown.
        if (displayMode == 2)
            hideLoading();
        String retcode = response.get("retcode").getAsString();
        if (TextUtils.equals(retcode, "SUCC")) {
            demoSchedules.clear();//清空课表
            // The date format must match the server's schedule times, or schedule_start and the
            // other date fields cannot be parsed.
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd HH:mm:ss")
                    .create();
            JsonObject data = response.get("data").getAsJsonObject();
            // The response holds data.list, an array of days each with a date and a schedules
            // array; every schedule is given its day's date because the entries themselves are
            // parsed without it.
            JsonArray days = data.get("list").getAsJsonArray();
            for (JsonElement day : days) {
                JsonArray daySchedules = day.getAsJsonObject().get("schedules").getAsJsonArray();
                String date = day.getAsJsonObject().get("date").getAsString();
                for (JsonElement scheduleElem : daySchedules) {
                    VsCacheEntity entity = gson.fromJson(scheduleElem, VsCacheEntity.class);
                    entity.date = date;
                    demoSchedules.add(entity);
                }
            }
            markDemoSchedules();
        } else {
            // Failures are shown to the user only for a demo account; otherwise they are just
            // logged.
            if (displayMode == 2)
                Utils.toast(this, response.get("description").getAsString());
            else LoggerUtil.e(response.get("description").getAsString());
        }
    }

    /**
     * As with the success path, the dialog and the toast are tied to mode 2 while the error is
     * always logged.
     */
    private void onDemoError(Throwable throwable) throws Exception {
        if (displayMode == 2) {
            hideLoading();
            Utils.toast(this, "演示课程加载异常");
        }
        LoggerUtil.e(throwable, throwable.toString());
    }

    private void markDemoSchedules() {//更新演示课程
        for (VsCacheEntity entity : demoSchedules) {
            // Demo lessons are marked as fully downloaded and visible, so their cards appear ready
            // without any download.
            entity.progress = 100;
            entity.show = true;
        }
        // In mode 2 only demo lessons are shown, so no cache read is needed; in other modes
        // today's cached lessons are reread to be shown after the demo ones.
        if (displayMode == 2)
            refreshSchedules(null);
        else {
            Disposable disposable = Observable.<List<VsCacheEntity>>create(emitter -> loadSchedulesFromCache(emitter))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::refreshSchedules);
            disposables.add(disposable);
        }
    }

    private void loadSchedulesFromCache(ObservableEmitter<List<VsCacheEntity>> emitter) throws Exception {
        emitter.onNext(readTodaySchedules());
    }

    /**
     * Formats the current date as year-month-day in the device's default time zone and asks the
     * cache store for lessons saved under that day key.
     */
    private List<VsCacheEntity> readTodaySchedules() {
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        String today = formatter.format(date);
        return CacheManager.getInstance().findByDate(today);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //回到前台时通知Adapter更新所有的滑动条信息
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The extras decide the mode: a logout extra returns to login mode, a demo-profile extra
        // reloads demo lessons in the current mode, and any other intent is taken as a completed
        // login.
        if (intent.getBooleanExtra("logout", false)) {
            enterLoginMode();
        } else if (intent.getBooleanExtra("isDemoProfile", false)) {
            loadDemoSchedules();
        } else enterLoggedInMode();
    }

    private void loadStudentSchedules() {
        // The URL is built and the request sent on the I/O thread; doOnSubscribe sits below
        // subscribeOn so the loading dialog is shown on the subscribing main thread before the
        // work starts.
        Disposable disposable = Observable.<String>create(emitter -> emitScheduleUrl(emitter))
                .flatMap(url -> fetchJson(url))
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(subscription -> showLoadingWhileSubscribing(subscription))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onStudentResponse, this::onStudentError);
        disposables.add(disposable);
    }

    private void emitScheduleUrl(ObservableEmitter<String> emitter) throws Exception {//返回URL
        // The user's profile is read from the cached user file on the I/O thread, and the parsed
        // profile is kept in userInfo for later use on the main thread.
        File cacheFile = FileUtil.getCachedFile(this, "userJson");
        String jsonString = FileUtil.FileToString(cacheFile, "utf-8");
        userInfo = new Gson().fromJson(jsonString, UserProfile.class);
        String date = TimeUtil.getDateString(new Date());
        // Asks the environment host for this user's schedule starting today, with days set to 0.
        String url = Utils.format("https://%s/btob/vschool_class/student_class_schedule?user_id=%s" + "&start_at=%s&days=%d", PreferenceUtil.getEnv(this), userInfo.user_id, date, 0);
        emitter.onNext(url);
    }

    private void showLoadingWhileSubscribing(Disposable disposable) throws Exception {
        showLoading("数据加载中…");
    }

    private static ObservableSource<JsonObject> fetchJson(String url) throws Exception {
        return ApiHandler.getBaseApi().commonJsonGet(url);
    }

    private void onStudentResponse(JsonObject response) throws Exception {
        // The dialog is dismissed before the result code is checked, so it closes on both success
        // and server-side failure.
        hideLoading();
        String retcode = response.get("retcode").getAsString();
        if (TextUtils.equals(retcode, "SUCC")) {
            // The old list is cleared only on success, so a failed request leaves the previously
            // shown lessons in place.
            studentSchedules.clear();
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd HH:mm:ss")
                    .create();
            JsonObject data = response.get("data").getAsJsonObject();
            // Same day-by-day layout as the demo response: each schedule is parsed with the
            // yyyy-MM-dd HH:mm:ss format and then given its day's date.
            JsonArray days = data.get("list").getAsJsonArray();
            for (JsonElement day : days) {
                JsonArray daySchedules = day.getAsJsonObject().get("schedules").getAsJsonArray();
                String date = day.getAsJsonObject().get("date").getAsString();
                for (JsonElement scheduleElem : daySchedules) {
                    VsCacheEntity entity = gson.fromJson(scheduleElem, VsCacheEntity.class);
                    entity.date = date;
                    studentSchedules.add(entity);
                }
            }
            applyStudentSchedules();
        } else {
            // Shows the server's description text when the result code is anything other than
            // SUCC.
            Utils.toast(this, response.get("description").getAsString());
        }
    }

    private void onStudentError(Throwable throwable) throws Exception {
        hideLoading();
        LoggerUtil.e(throwable, throwable.toString());
        Utils.toast(this, "课表加载失败");
    }

    private void applyStudentSchedules() {
        // 学生课程进度条设为100%
        for (VsCacheEntity entity : studentSchedules) {
            // Student lessons are marked as fully downloaded; unlike demo lessons their show flag
            // is left as parsed.
            entity.progress = 100;
        }
        // Passing null is enough because displayMode is 3 here, so only studentSchedules is used.
        refreshSchedules(null);
        if (userInfo != null) {
            // Replaces the login label with the user's name only when the profile was loaded.
            loginText.setText(userInfo.name);
        }
    }

    // 加载动画提示框
    private void showLoading(String message) {
        // Only the most recently shown dialog is kept, so hideLoading dismisses that one.
        loadingDialog = DialogUtil.showLoadingDialog(this, message, false, null);
    }

    private void hideLoading() {
        if (loadingDialog != null)
            loadingDialog.dismissAllowingStateLoss();
    }

    //处理课程更新
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLessonUpdate(EntityHolder holder) {//课程 开始 结束 时间
        // Copies the new start, end and real end times onto the first shown lesson with the same
        // schedule_id; no view is notified, so the change shows at the next rebind, such as the
        // next tick.
        for (VsCacheEntity item : schedules) {
            if (item.schedule_id == holder.entity.schedule_id) {
                item.schedule_start = holder.entity.schedule_start;
                item.schedule_end = holder.entity.schedule_end;
                item.schedule_real_end = holder.entity.schedule_real_end;
                break;
            }
        }
    }

    /**
     * An assignState of 0 or below leads to the progress page and a positive one to the result
     * page; whichever page is already open gets the update by event, otherwise it is started
     * without a transition. The other page and the check page are closed first.
     */
    private void navigateDownloadState(String alias, int progress, int assignState) {
        // 切换到文件下载界面
        closeAutoState();
        if (assignState <= 0) {
            // 关闭下载状态页
            Activity downloadStateActivity = AppHelper.findActivity(DownloadStateActivity.class.getName());
            if (downloadStateActivity != null) {
                downloadStateActivity.finish();
            }
            Activity progressActivity = AppHelper.findActivity(ProgressActivity.class.getName());
            if (progressActivity != null) {
                // An open progress page gets the alias, progress and state as an event instead of
                // a second copy being started.
                EventBus.getDefault().post(new AssignStatus(alias, progress, assignState));
            } else {
                Intent intent = new Intent(TodaySchedulesActivity.this, ProgressActivity.class);
                intent.putExtra("alias", alias);
                intent.putExtra("progress", progress);
                intent.putExtra("assignState", assignState);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        } else {
            // 结束进度提示框
            Activity progressActivity = AppHelper.findActivity(ProgressActivity.class.getName());
            if (progressActivity != null) {
                progressActivity.finish();
            }
            Activity downloadStateActivity = AppHelper.findActivity(DownloadStateActivity.class.getName());
            if (downloadStateActivity != null) {
                // An open result page is updated by event with the new state and alias, so
                // repeated results do not stack pages.
                EventBus.getDefault().post(new AssignResult(assignState, alias));
            } else {
                Intent intent = new Intent(TodaySchedulesActivity.this, DownloadStateActivity.class);
                intent.putExtra("assignState", assignState);
                intent.putExtra("alias", alias);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        }
    }

    private void openAutoState(int state) {//启动状态页
        Intent intent = new Intent(this, AutoStateActivity.class);
        // The given state is passed to the check page as its error state; no transition animation
        // is used.
        intent.putExtra("errorState", state);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    //关闭检测框
    private void closeAutoState() {
        Activity activity = AppHelper.findActivity(AutoStateActivity.class.getName());
        if (activity != null) {
            activity.finish();
        }
    }

    private void syncServerTime() {
        // Fetches the server's current time so the device clock can be checked against it.
        String url = AppHelper.getBaseUrl() + "get_time";
        Disposable disposable = ApiHandler.getBaseApi()
                .commonJsonGet(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onTimeResponse, TodaySchedulesActivity::logTimeError);
        disposables.add(disposable);
    }

    private void onTimeResponse(JsonObject response) throws Exception {
        String retcode = response.get("retcode").getAsString();
        if (TextUtils.equals(retcode, "SUCC")) {
            JsonObject data = response.get("data").getAsJsonObject();
            long serverTime = data.get("unixtime").getAsLong();
            // Both times are in whole seconds; for example a server time of 1000 against a local
            // 1600 gives a difference of 600, which is over 500 and shows the warning.
            long localTime = System.currentTimeMillis() / 1000;
            long diff = Math.abs(serverTime - localTime);
            // Small differences up to 500 seconds are accepted; a reply without SUCC is ignored.
            if (diff > 500) {
                // 错误时间提示框
                showTimeWarning();
            }
        }
    }

    /**
     * A failed time request is only logged, so the screen stays usable without the check.
     */
    private static void logTimeError(Throwable throwable) throws Exception {
        String message = throwable.getMessage();
        LoggerUtil.e(throwable, message);
    }

    private void showTimeWarning() {
        DialogUtil.Action action = new DialogUtil.Action();
        action.action = "确定";
        // Confirm and close both finish this screen, so the app does not continue with a wrong
        // clock.
        action.listener = this::onTimeWarningConfirm;
        View.OnClickListener closeListener = this::onTimeWarningCancel;
        DialogUtil.showImageDialog(this, null, "温馨提示"
                , getString(R.string.time_check_tip)
                , null, action, null, null, closeListener);
    }

    private void onTimeWarningConfirm(View view) {
        finish();
    }

    private void onTimeWarningCancel(View view) {
        finish();
    }

    @Override
    public void onStartLesson(VsCacheEntity entity) {//打开上课界面
        // Only a logged-in student goes to the class member check; every other mode opens the
        // simple login page with the lesson attached.
        if (displayMode == 3) {//如果已经登录的状态
            loadClassMembers(entity);
        } else openSimpleLogin(entity);
    }

    private void openSimpleLogin(VsCacheEntity entity) {
        // The target activity is named by string and started with the lesson as a serialized
        // extra.
        Intent intent = new Intent().setClassName(this, "com.valletix.student.ui.student.SimpleLoginActivity");
        intent.putExtra("schedule", entity);
        startActivity(intent);
    }


    private void loadClassMembers(VsCacheEntity entity) {
        // Requests the members of the lesson's class by its vs_class_id before the lesson can
        // start.
        String url = AppHelper.getBaseUrl() + "class_member?vs_class_id=" + entity.vs_class_id;
        // 网络请求
        Disposable disposable = ApiHandler.getBaseApi().commonJsonGet(url)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(subscription -> showClassLoading(subscription))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> onClassMembersResponse(entity, response), this::onClassMembersError);
        disposables.add(disposable);
    }

    private void showClassLoading(Disposable disposable) throws Exception {
        showLoading("获取班级信息中…");
    }

    private void onClassMembersResponse(VsCacheEntity entity, JsonObject response) throws Exception {
        hideLoading();
        String retcode = response.get("retcode").getAsString();
        if (TextUtils.equals(retcode, "SUCC")) {
            JsonObject data = response.get("data").getAsJsonObject();
            JsonArray list = data.get("list").getAsJsonArray();
            Gson gson = new Gson();
            // The member list is parsed with a type token because the element type of a generic
            // list is otherwise lost at run time.
            List<User> users = gson.fromJson(list, new TypeToken<List<User>>() {
            }.getType());
            User user = null;
            for (User member : users) {
                // Searches for the current user among the class members by user_id; with no loaded
                // profile no one matches.
                if (userInfo != null && TextUtils.equals(userInfo.user_id, member.user_id)) {
                    user = member;
                    break;
                }
            }
            // The lesson starts only if the user is still a class member; the full member list
            // goes along as the user_list extra.
            if (user != null) {
                Intent intent = new Intent().setClassName(this, "com.valletix.student.ui.student.LessonStartActivity");
                intent.putExtra("user", user);
                intent.putExtra("schedule", entity);
                intent.putExtra("user_list", (Serializable) users);
                startActivity(intent);
            } else Utils.toast(this, "班级成员已调整");
        } else Utils.toast(this, response.get("description").getAsString());
    }

    private void onClassMembersError(Throwable throwable) throws Exception {
        hideLoading();
        LoggerUtil.e(throwable, throwable.toString());
        Utils.toast(this, "网络连接异常");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the multicast lock only if initWifiAndSdk created it.
        if (multicastLock != null) multicastLock.release();
        // Disposing the shared container cancels the ticker and any requests still running, so no
        // callback touches this screen after it is gone.
        disposables.dispose();
        DeviceManager.getInstance().stopOnlineCheck();
        DeviceManager.getInstance().stopPing();
        // The listener is removed before the session is stopped, so no late device events reach
        // this destroyed screen.
        if (downloader != null)
            downloader.removeListener(downloadCallback);
        // The schedule queue is reset only if services were started.
        if (scheduleCache != null) scheduleCache.reset();
        DeviceManager.getInstance().stop();
    }

    /**
     * Receives device session events from the downloader and applies them to this screen: loading
     * dialogs for sync, schedule and cache progress for the list, and page changes for assignment
     * and download results.
     */
    private class DownloadCallback extends DeviceSessionManager.SessionListener {
        @Override
        public void onSyncStarted() {
            showLoading("数据加载中…");
        }

        @Override
        public void onSyncFinished() {
            hideLoading();
        }

        @Override
        public void onSyncError(String desc) {
            hideLoading();
            Utils.toast(TodaySchedulesActivity.this, desc);
        }

        @Override
        public void onScheduleLoaded(List<VsCacheEntity> entities) {
            // The given entities are used only in modes 0 and 1; in modes 2 and 3 the list is
            // rebuilt from the stored demo or student lessons.
            refreshSchedules(entities);
        }

        @Override
        public void onEntityCached(VsCacheEntity entity, int progress) {
            // Every shown lesson with the same video URL gets the new progress, so one cached
            // video can update several cards.
            for (int i = 0; i < schedules.size(); i++) {
                VsCacheEntity item = schedules.get(i);
                if (TextUtils.equals(entity.video_url, item.video_url)) {
                    item.progress = progress;
                    adapter.notifyItemChanged(i, item);
                }
            }
        }

        @Override
        public void onProgressChanged(String alias, int progress) {
            // Progress of exactly 100 maps to state 1 and leads to the result page; any other
            // value maps to 0 and keeps the progress page, for example 40 updates the progress
            // page with 40.
            int state = (progress == 100) ? 1 : 0;
            navigateDownloadState(alias, progress, state);
        }

        @Override
        public void onCacheResult(String alias, int code, int state, int mode) {
            // Cache results are acted on only when the downloader is idle. Mode 1 opens the
            // check page with the code as its state; otherwise code 2 maps to state 4 and
            // anything else to 3.
            if (!downloader.isRunning()) {
                if (mode == 1) {
                    openAutoState(code);
                } else {
                    // For example mode 0 with code 2 gives state 4, and code 5 gives state 3; both
                    // are positive and so lead to the result page with progress 0.
                    int resultState = (code == 2) ? 4 : 3;
                    navigateDownloadState(alias, 0, resultState);
                }
            }
        }

        @Override
        public void onAssignAlias(JsonObject data) {
            String alias = data.get("alias").getAsString();
            int progress = 0;
            // A state of -1 with progress 0 opens or updates the progress page for the newly
            // assigned alias.
            int state = -1;
            navigateDownloadState(alias, progress, state);
        }

        @Override
        public void onLogin(JsonObject data) {
            String userId = data.get("userId").getAsString();
            // Another pad's login and logout packets (onLogin, onLogout) are passed
            // on as login-state events for the same user id, true and false respectively.
            EventBus.getDefault().post(new LoginState(userId, true));
        }

        @Override
        public void onLogout(JsonObject data) {
            String userId = data.get("userId").getAsString();
            // Posts the logout state for the user id from the packet, like onLogin with the flag
            // set to false.
            EventBus.getDefault().post(new LoginState(userId, false));
        }

        @Override
        public void onLightDevice() {
            // Opens the light page over this screen without a transition when the session asks for
            // it.
            startActivity(new Intent(TodaySchedulesActivity.this, LightActivity.class));
            overridePendingTransition(0, 0);
        }

        @Override
        public void onStopSchedule() {
            //关闭下载状态和进度弹窗
            Activity downloadStateActivity = AppHelper.findActivity(DownloadStateActivity.class.getName());
            if (downloadStateActivity != null) {
                downloadStateActivity.finish();
            }
            Activity progressActivity = AppHelper.findActivity(ProgressActivity.class.getName());
            if (progressActivity != null) {
                progressActivity.finish();
            }
        }

        @Override
        public void onClose() {
            // A close event from the session finishes every activity through the helper, this
            // screen included.
            AppHelper.finishAllActivities();
        }
    }
}
