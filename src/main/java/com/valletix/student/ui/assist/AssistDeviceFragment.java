/*
 * Runs a four-step wizard for preparing classroom devices: choose classes, scan for devices, pick
 * the devices to prepare, then watch them prepare. The `step` field drives the whole flow.
 * refreshStep hides every view, applyStepLayout shows the views for the current step, and then it
 * starts or stops the matching DeviceManager work. The class list is cached in a file, refreshed
 * from the server, and changed through EventBus events. Devices reported by a session listener
 * fill one item list shared by two grids. In step 3 a local FTP server over the video cache is
 * started when a device reports errorCode 1 while available.
 */
package com.valletix.student.ui.assist;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.Group;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.valletix.student.R;
import com.valletix.student.bean.AddressHolder;
import com.valletix.student.bean.ClassHolder;
import com.valletix.student.bean.AddClassEvent;
import com.valletix.student.bean.QrCode;
import com.valletix.student.bean.SelectState;
import com.valletix.student.cache.LocalFtpServer;
import com.valletix.student.device.DeviceInfo;
import com.valletix.student.device.DeviceManager;
import com.valletix.student.device.DeviceRegistry;
import com.valletix.student.device.DeviceSessionManager;
import com.valletix.student.model.LessonSchedule;
import com.valletix.student.util.AppHelper;
import com.jalrorix.commonlib.common.ApiHandler;
import com.jalrorix.commonlib.dialog.DialogUtil;
import com.jalrorix.tools.LoggerUtil;
import com.jalrorix.tools.TimeUtil;
import com.jalrorix.util.FileUtil;
import com.jalrorix.util.PreferenceUtil;
import com.jalrorix.util.Utils;
import com.jalrorix.videocache.VideoCache;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.drakeet.multitype.Items;
import me.drakeet.multitype.MultiTypeAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The host activity must be an AssistMainActivity, because onAttach casts to it without a check.
 * Device callbacks and network replies reach the fragment through DeviceCallback and RxJava
 * subscribers.
 */
public class AssistDeviceFragment extends Fragment implements View.OnClickListener {
    private ImageView progressImage;//進度條

    private RecyclerView classList;//班級

    private Group scanGroup;
    private Group prepareGroup;
    private TextView deviceCountText, warnTipText, normalTipText, errorTipText;//文字
    private LinearLayout waitTipLayout;
    private RecyclerView scanList, prepareList;
    private TextView leftTip;
    private Button rightButton1, rightButton2;
    private ImageView deviceTipImage;
    private TextView deviceTipText;
    private MultiTypeAdapter scanAdapter, classAdapter;
    private Items scanItems, classItems;
    /**
     * 0 means choosing classes, 1 scanning, 2 choosing devices and 3 preparing. Values go up one
     * at a time through onClick and related handlers, and resetToFirstStep sets the value back to
     * 0.
     */
    private int step;
    /**
     * Set only by updatePreparingButton: 2 when any device has an error, 0 while devices are still
     * getting ready, and 1 when preparation is finished. onPreparingNext reads it.
     */
    private int prepareState;

    /**
     * One flag for both the network and the storage error dialogs, so at most one of them opens at
     * a time. Dismissing, confirming or retrying clears it.
     */
    private boolean dialogShowing;
    private int lockCount;
    private AssistMainActivity activity;
    private DeviceRegistry registry;
    private DeviceSessionManager sessionManager;
    private DeviceCallback callback;

    /**
     * Holds every network and file subscription, so onDestroy can stop them all before the views
     * go away.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Cleared in onDetach. Handlers that may run after detach check it for null.
        activity = (AssistMainActivity) getActivity();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        // The lock is started and the listener attached before start(). Callbacks raised once the
        // session runs then reach this fragment, including onLock.
        DeviceManager.getInstance().startLock();
        sessionManager = DeviceManager.getInstance().getHandler();
        callback = new DeviceCallback();
        sessionManager.addListener(callback);
        sessionManager.start();
        registry = sessionManager.getRegistry();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_assist_device, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);

        setupRecyclerViews();

        // Every new view starts at the class-choosing step, and refreshStep also stops any device
        // assignment still running.
        step = 0;
        refreshStep();
    }

    private void bindViews(View view) {
        progressImage = view.findViewById(R.id.assist_device_progress);
        classList = view.findViewById(R.id.assist_device_class_list);
        scanGroup = view.findViewById(R.id.assist_group_device_scan);
        deviceCountText = view.findViewById(R.id.assist_device_num);
        scanList = view.findViewById(R.id.assist_scan_device_list);
        prepareGroup = view.findViewById(R.id.assist_group_device_prepare);
        errorTipText = view.findViewById(R.id.assist_device_error_tip);
        warnTipText = view.findViewById(R.id.assist_device_warn_tip);
        normalTipText = view.findViewById(R.id.assist_device_normal_tip);
        waitTipLayout = view.findViewById(R.id.assist_ll_device_wait_tip);
        prepareList = view.findViewById(R.id.assist_prepare_device_list);
        leftTip = view.findViewById(R.id.assist_device_left_tip);
        rightButton1 = view.findViewById(R.id.assist_device_right_tip1);
        rightButton2 = view.findViewById(R.id.assist_device_right_tip2);
        deviceTipImage = view.findViewById(R.id.iv_device_tip);
        deviceTipText = view.findViewById(R.id.tv_device_tip);
    }

    private void setupRecyclerViews() {
        classList.setLayoutManager(new GridLayoutManager(activity, 2));
        classAdapter = new MultiTypeAdapter();
        // Binder 0 draws the add entry and binder 1 draws a class card, chosen by
        // resolveClassType.
        classAdapter.register(LessonSchedule.class).to(new AssistClassAddViewBinder(), new AssistClassInfoViewBinder())
                .withLinker((position, item) -> resolveClassType(position, item));
        classItems = new Items();
        // The cache is written from the whole classItems list, so a cached list already starts
        // with the placeholder entry. Without a readable cache, the list holds only a fresh
        // placeholder.
        List<LessonSchedule> classes = loadCachedClasses();
        if (classes != null) {
            classItems.addAll(classes);
        } else {
            classItems.add(new LessonSchedule());
        }
        classAdapter.setItems(classItems);
        classList.setAdapter(classAdapter);

        // Size above 1 means at least one real class follows the placeholder. Only then is there
        // anything to refresh.
        if (classItems.size() > 1)
            requestLatestClasses();

        scanList.setLayoutManager(new GridLayoutManager(activity, 5));
        prepareList.setLayoutManager(new GridLayoutManager(activity, 5));
        ((SimpleItemAnimator) prepareList.getItemAnimator()).setSupportsChangeAnimations(false);
        scanAdapter = new MultiTypeAdapter();
        // The binders sit at indices 0, 1 and 2, and resolveDeviceType returns step - 1. So step 1
        // binds scan cells, step 2 prepare cells and step 3 preparing cells, while step 0 clears
        // the list.
        scanAdapter.register(DeviceInfo.class).to(new AssistDeviceScanViewBinder(),
                new AssistDevicePrepareViewBinder(), new AssistDevicePreparingViewBinder())
                .withLinker((position, item) -> resolveDeviceType(position, item));
        scanItems = new Items();
        scanAdapter.setItems(scanItems);
        scanList.setAdapter(scanAdapter);
        // Both grids share one adapter and one item list. Only the group for the current step is
        // visible.
        prepareList.setAdapter(scanAdapter);

        leftTip.setOnClickListener(this);
        rightButton1.setOnClickListener(this);
        rightButton2.setOnClickListener(this);
    }

    // the device cell layout follows the current step
    private int resolveDeviceType(int position, DeviceInfo item) {
        return step - 1;
    }

    private void requestLatestClasses() {
        // Sends the real class ids as a URL-encoded JSON array in a query parameter. For example,
        // ids 12 and 34 give vs_class_ids set to the encoding of ["12","34"].
        String url = AppHelper.getBaseUrl() + "latest_schedule_refresh";
        String ids = new Gson().toJsonTree(getClassIds(),
                new TypeToken<List<String>>() {
                }.getType()).getAsJsonArray().toString();
        url = url + "?vs_class_ids=" + Uri.encode(ids);
        disposables.add(ApiHandler.getBaseApi().commonJsonGet(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(jsonObject -> onClassesLoaded(jsonObject),
                        throwable -> onClassesLoadError(throwable)));
    }

    private void onClassesLoaded(JsonObject jsonObject) throws Exception {
        // Only a retcode of SUCC replaces the list. Any other code shows the server's description
        // as a toast.
        if (TextUtils.equals(jsonObject.get("retcode").getAsString(), "SUCC")) {
            JsonObject data = jsonObject.get("data").getAsJsonObject();
            List<LessonSchedule> classes = new Gson().fromJson(data.get("list"), new TypeToken<List<LessonSchedule>>() {
            }.getType());
            updateClassList(classes);
            LoggerUtil.e("刷新成功");
        } else {
            // The reply can arrive after onDetach has set activity to null, so the toast is
            // skipped then.
            if (activity != null)
                Utils.toast(activity, jsonObject.get("description").getAsString());
        }
    }

    private void onClassesLoadError(Throwable throwable) throws Exception {
        if (activity != null)
            Utils.toast(activity, "网络连接异常");
    }

    private void updateClassList(List<LessonSchedule> classes) {
        classItems.clear();
        // The placeholder is put back at index 0 because getClassIds, clearClassSelection and
        // resolveClassType all treat index 0 as the add entry.
        classItems.add(new LessonSchedule());
        classItems.addAll(classes);
        classAdapter.notifyDataSetChanged();
        updateClassButton();
        persistClasses();
    }

    /**
     * Returns null when reading fails with an IOException. setupRecyclerViews then falls back to a
     * list with only the placeholder.
     */
    private List<LessonSchedule> loadCachedClasses() {
        try {
            File classFile = FileUtil.getCachedFile(getContext(), "classes");
            String json = FileUtil.FileToString(classFile, "utf-8");
            return new Gson().fromJson(json, new TypeToken<List<LessonSchedule>>() {
            }.getType());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void persistClasses() {
        // A shallow copy is taken, so the IO thread writes a fixed list while the UI thread goes
        // on changing classItems.
        disposables.add(Observable.just(new Items(classItems))
                .subscribeOn(Schedulers.io())
                .subscribe(classItems -> writeClassCache(classItems), throwable -> logError(throwable)));
    }

    private void writeClassCache(Items classItems) throws Exception {
        File classFile = FileUtil.getCachedFile(getContext(), "classes");
        // The whole list is written, placeholder included. That is why loadCachedClasses can use
        // its result as is.
        String json = new Gson().toJson(classItems);
        FileUtil.StringToFile(json, classFile, "utf-8");
    }

    private static void logError(Throwable throwable) throws Exception {
        LoggerUtil.e(throwable.toString());
    }

    /**
     * Skips index 0 and turns each vs_class_id into a string. For example, [placeholder, 12, 34]
     * gives ["12","34"].
     */
    private List<String> getClassIds() {
        List<String> classIds = new ArrayList<>();
        for (int i = 0; i < classItems.size(); i++) {
            if (i != 0)
                classIds.add(String.valueOf(((LessonSchedule) classItems.get(i)).vs_class_id));
        }
        return classIds;
    }

    @Override
    public void onClick(View v) {
        // The right button moves steps 0→1 and 1→2 at once. Step 2 goes through confirmDevices and
        // step 3 through prepareState. The left tip returns to step 0 from any step, and the
        // second right button closes the device manager.
        switch (v.getId()) {
            case R.id.assist_device_right_tip1:
                if (step == 0) {
                    step++;
                    refreshStep();
                } else if (step == 1) {
                    step++;
                    refreshStep();
                } else if (step == 2) {
                    confirmDevices();
                } else if (step == 3) {
                    onPreparingNext();
                }
                break;
            case R.id.assist_device_left_tip:
                resetToFirstStep();
                break;
            case R.id.assist_device_right_tip2:
                DeviceManager.getInstance().close();
                break;
        }
    }


    /**
     * allReady turns false when any device has neither cacheState 1 nor online set. For example,
     * one device with cacheState 0 that is offline brings up the dialog. An empty registry leaves
     * allReady true and moves on.
     */
    private void confirmDevices() {
        boolean allReady = true;
        for (DeviceInfo device : registry.getDevices()) {
            if (device.cacheState != 1 && !device.online) {
                allReady = false;
            }
        }
        if (!allReady) {
            showPrepareDialog();
        } else {
            // Raises step before refreshStep, so polling and scheduling for step 3 start and the
            // cells rebind as preparing, and only then reports the device list.
            step++;
            refreshStep();
            reportDevices();
        }
    }

    /**
     * Confirm moves to step 3 as if every device were ready, and cancel leaves the user on step 2.
     */
    private void showPrepareDialog() {
        DialogUtil.Action cancelAction = new DialogUtil.Action();
        cancelAction.action = "取消";
        cancelAction.listener = v -> onPrepareCancel(v);
        DialogUtil.Action continueAction = new DialogUtil.Action();
        continueAction.action = "确认";
        continueAction.listener = v -> onPrepareConfirmed(v);
        String text = getString(R.string.assist_prepare_tip);
        DialogUtil.showImageDialog(activity, null, "温馨提示", text, null, null, cancelAction, continueAction, null);
    }

    private void onPrepareConfirmed(View view) {
        step++;
        refreshStep();
        reportDevices();
    }

    /**
     * prepareState 0 needs no branch, because the button is disabled in that state.
     */
    private void onPreparingNext() {
        if (prepareState == 1)
            resetToFirstStep();
        else if (prepareState == 2) {
            showRetryDialog();
        }
    }

    /**
     * "重新准备" sends the user back to step 0 and "继续准备" does nothing, so preparing goes on.
     */
    private void showRetryDialog() {
        DialogUtil.Action cancelAction = new DialogUtil.Action();
        cancelAction.action = "重新准备";
        cancelAction.listener = v -> onRetryPrepare(v);
        DialogUtil.Action continueAction = new DialogUtil.Action();
        continueAction.action = "继续准备";
        continueAction.listener = v -> onRetryContinue(v);
        DialogUtil.showImageDialog(activity, null, "温馨提示", "您的课程准备还未完成",
                null, null, cancelAction, continueAction, null);
    }

    private void onRetryPrepare(View view) {
        resetToFirstStep();
    }

    /**
     * Stops the FTP server first, then rebuilds the step 0 layout, which also stops assignment.
     * Last it stops the session with false, while onDestroy passes true.
     */
    private void resetToFirstStep() {
        stopServer();
        step = 0;
        refreshStep();
        sessionManager.stop(false);
    }

    /**
     * Step 1 sends the chosen class ids to the devices. Step 2 needs no DeviceManager call. Step 3
     * starts polling, ends assignment and starts scheduling the device returned by
     * registry.findDevice().
     */
    private void refreshStep() {
        hideAllViews();

        applyStepLayout();

        if (step == 0) {
            DeviceManager.getInstance().stopAssign();
        }else if (step == 1) {
            assignSchedules(getClassIds());
        } else if (step == 3) {
            registry.startPolling();
            DeviceManager.getInstance().stopAssign();
            DeviceManager.getInstance().startSchedule(registry.findDevice());
        }
    }

    /**
     * Resets to a baseline before applyStepLayout. rightButton1 is never hidden; each step sets
     * its text and enabled state.
     */
    private void hideAllViews() {
        classList.setVisibility(View.GONE);
        scanGroup.setVisibility(View.GONE);
        prepareGroup.setVisibility(View.GONE);
        waitTipLayout.setVisibility(View.GONE);
        leftTip.setVisibility(View.GONE);
        rightButton2.setVisibility(View.GONE);
        deviceTipImage.setVisibility(View.GONE);
        deviceTipText.setVisibility(View.GONE);
    }

    private void applyStepLayout() {
        switch (step) {
            case 0:
                // Returning to step 0 empties the device list, so the next scan starts from
                // nothing and the count reads 0.
                scanItems.clear();
                deviceCountText.setText(Utils.format("共发现%d台设备", scanItems.size()));
                scanAdapter.notifyDataSetChanged();
                progressImage.setImageResource(R.drawable.assist_device_progress1);
                rightButton1.setText(getString(R.string.assist_next));
                updateClassButton();
                classList.setVisibility(View.VISIBLE);
                break;
            case 1:
                clearClassSelection();
                progressImage.setImageResource(R.drawable.assist_device_progress2);
                leftTip.setVisibility(View.VISIBLE);
                leftTip.setText(getString(R.string.assist_back));
                rightButton1.setText(getString(R.string.assist_next));
                updateScanButton();
                rightButton2.setVisibility(View.VISIBLE);
                rightButton2.setText(getString(R.string.assist_scanning));
                // While scanning, the second button is shown disabled as a status label.
                rightButton2.setEnabled(false);
                scanGroup.setVisibility(View.VISIBLE);
                deviceTipImage.setVisibility(View.VISIBLE);
                deviceTipText.setVisibility(View.VISIBLE);
                break;
            case 2:
                progressImage.setImageResource(R.drawable.assist_device_progress3);
                leftTip.setVisibility(View.VISIBLE);
                leftTip.setText(getString(R.string.assist_back));
                rightButton1.setText(getString(R.string.assist_prepare));
                updatePrepareButton();
                errorTipText.setText(getString(R.string.assist_prepare_tip1));
                warnTipText.setText(getString(R.string.assist_prepare_tip2));
                normalTipText.setText(getString(R.string.assist_prepare_tip3));
                prepareGroup.setVisibility(View.VISIBLE);
                deviceTipImage.setVisibility(View.VISIBLE);
                deviceTipText.setVisibility(View.VISIBLE);
                break;
            case 3:
                progressImage.setImageResource(R.drawable.assist_device_progress3);
                updatePreparingButton();
                errorTipText.setText(getString(R.string.assist_prepare_tip4));
                warnTipText.setText(getString(R.string.assist_prepare_tip5));
                normalTipText.setText(getString(R.string.assist_prepare_tip6));
                waitTipLayout.setVisibility(View.VISIBLE);
                prepareGroup.setVisibility(View.VISIBLE);
                // Rebinding is needed here because step changed, which changes the binder picked
                // for every device cell.
                scanAdapter.notifyDataSetChanged();
                deviceTipImage.setVisibility(View.VISIBLE);
                deviceTipText.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void clearClassSelection() {
        for (int i = 1; i < classItems.size(); i++) {
            ((LessonSchedule) classItems.get(i)).select = false;
            classAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Adding a class starts with the camera. The scanned code comes back to requestClass as a
     * QrCode event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void startScan(AddClassEvent event) {
        activity.requestCameraPermission();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void requestClass(QrCode qrCode) {
        String url = qrCode.getQrUrl();
        // The scanned code's URL is requested as is, and its data.list is read the same way as the
        // refresh reply.
        disposables.add(ApiHandler.getBaseApi().commonJsonGet(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(jsonObject -> onClassAddResult(jsonObject),
                        throwable -> onClassAddError(throwable)));
    }

    private void onClassAddResult(JsonObject jsonObject) throws Exception {
        if (TextUtils.equals(jsonObject.get("retcode").getAsString(), "SUCC")) {
            JsonObject data = jsonObject.get("data").getAsJsonObject();
            List<LessonSchedule> classes = new Gson().fromJson(data.get("list"), new TypeToken<List<LessonSchedule>>() {
            }.getType());
            addClasses(classes);
        } else {
            if (activity != null)
                Utils.toast(activity, jsonObject.get("description").getAsString());
        }
    }

    private void onClassAddError(Throwable throwable) throws Exception {
        LoggerUtil.e(throwable.toString());
        // A toast appears only for connection, timeout and unknown-host failures. Any other error
        // is only logged.
        if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException || throwable instanceof UnknownHostException) {
            if (activity != null)
                Utils.toast(activity, "网络连接异常");
        }
    }

    /**
     * A class already present, compared with LessonSchedule.equals, is skipped. For example,
     * adding [A, B] when A is listed adds B and shows one "班级已添加" toast.
     */
    private void addClasses(List<LessonSchedule> classes) {
        boolean tip = false;
        for (LessonSchedule classBean : classes) {
            if (classItems.contains(classBean)) {
                tip = true;
                continue;
            }
            classItems.add(classBean);
        }
        if (tip)
            Utils.toast(activity, "班级已添加");
        classAdapter.notifyDataSetChanged();
        updateClassButton();
        persistClasses();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteClass(ClassHolder classHolder) {
        confirmDeleteClass(classHolder.getClassBean());
    }

    private void confirmDeleteClass(LessonSchedule classBean) {
        DialogUtil.Action cancelAction = new DialogUtil.Action();
        cancelAction.action = "取消";
        cancelAction.listener = v -> onDeleteCancel(v);
        DialogUtil.Action continueAction = new DialogUtil.Action();
        continueAction.action = "确认";
        continueAction.listener = v -> onDeleteConfirmed(classBean, v);
        int text;
        // The limit is 3 days in milliseconds, 259,200,000, which fits in an int. A class starting
        // at least that long after TimeUtil.getDawnTimeMillis() gets the first tip; one starting 2
        // days later gets the second.
        if (TimeUtil.getTimeMillis(classBean.schedule_start) - TimeUtil.getDawnTimeMillis() >= 3 * 24 * 60 * 60 * 1000)
            text = R.string.assist_class_delete_tip;
        else
            text = R.string.assist_class_delete_tip2;
        DialogUtil.showImageDialog(activity, null, "温馨提示", getString(text), null, null, cancelAction, continueAction, null);
    }

    private static void onDeleteCancel(View v) {

    }

    private void onDeleteConfirmed(LessonSchedule classBean, View v) {
        removeClass(classBean);
    }

    private void removeClass(LessonSchedule classBean) {
        // Removes the first entry equal to classBean, then saves the new list to the cache.
        classItems.remove(classBean);
        classAdapter.notifyDataSetChanged();
        updateClassButton();
        persistClasses();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void lightDevice(AddressHolder addressHolder) {
        InetAddress address = addressHolder.getAddress();
        // Passes the tapped device's address on to DeviceManager.lightDevice.
        DeviceManager.getInstance().lightDevice(address);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceSelect(SelectState selectState) {
        // Any change in device selection checks the next button again against the online devices.
        updatePrepareButton();
    }

    private void updateClassButton() {
        // Enabled only when a real class follows the placeholder. A list holding only the add
        // entry leaves the button gray.
        rightButton1.setBackgroundResource(classItems.size() > 1 ? R.drawable.assist_button_background_blue : R.drawable.assist_button_background_gray);
        rightButton1.setEnabled(classItems.size() > 1);
    }

    private void updateScanButton() {
        // Step 1 can go on once the registry holds at least one device, online or not.
        List devices = registry.getDevices();
        rightButton1.setBackgroundResource(devices.size() > 0 ? R.drawable.assist_button_background_blue : R.drawable.assist_button_background_gray);
        rightButton1.setEnabled(devices.size() > 0);
    }

    public void updatePrepareButton() {
        List devices = registry.getOnlineDevices();
        rightButton1.setBackgroundResource(devices.size() > 0 ? R.drawable.assist_button_background_blue : R.drawable.assist_button_background_gray);
        rightButton1.setEnabled(devices.size() > 0);
    }

    private void updatePreparingButton() {
        // Errors come first, then devices still getting ready, then completion. For example, one
        // error and two ready devices give state 2 with the button enabled. No errors and one
        // ready device give state 0 and a disabled button. Neither gives state 1, and the exit
        // button appears.
        if (registry.getErrorDevices().size() > 0) {
            prepareState = 2;
            rightButton1.setBackgroundResource(R.drawable.assist_button_background_blue);
            rightButton1.setEnabled(true);
            rightButton1.setText(getString(R.string.assist_preparing));
        } else if (registry.getReadyDevices().size() > 0) {
            prepareState = 0;
            rightButton1.setBackgroundResource(R.drawable.assist_button_background_gray);
            rightButton1.setEnabled(false);
            rightButton1.setText(getString(R.string.assist_preparing));
        } else {
            prepareState = 1;
            rightButton1.setBackgroundResource(R.drawable.assist_button_background_blue);
            rightButton1.setEnabled(true);
            rightButton1.setText(getString(R.string.assist_complete));
            rightButton2.setVisibility(View.VISIBLE);
            rightButton2.setText(getString(R.string.assist_exit));
            rightButton2.setEnabled(true);
        }
    }

    private void assignSchedules(List<String> classIds) {
        // The ids go to DeviceManager as a JSON array, the same shape used in the refresh query.
        JsonArray jsonArray = new Gson().toJsonTree(classIds,
                new TypeToken<List<String>>() {
                }.getType()).getAsJsonArray();
        DeviceManager.getInstance().assignSchedules(jsonArray);
    }

    /**
     * Posts the class ids and every device in the registry as two form fields, each a JSON array
     * string. Storage sizes pass through Utils.formatLengthM, and dev_alias takes device.state.
     */
    private void reportDevices() {
        String url = AppHelper.getBaseUrl() + "report_device";
        Map<String, String> params = new HashMap<>();
        String ids = new Gson().toJsonTree(getClassIds(),
                new TypeToken<List<String>>() {
                }.getType()).getAsJsonArray().toString();
        params.put("vs_class_ids", ids);
        JsonArray jdevices = new JsonArray();
        for (DeviceInfo device : registry.getDevices()) {
            JsonObject jdevice = new JsonObject();
            jdevice.add("dev_id", new JsonPrimitive(device.deviceId));
            jdevice.add("dev_model", new JsonPrimitive(device.model));
            jdevice.add("dev_alias", new JsonPrimitive(device.state));
            jdevice.add("dev_os", new JsonPrimitive(device.os));
            jdevice.add("rom_total", new JsonPrimitive(Utils.formatLengthM(device.totalSpace)));
            jdevice.add("rom_valid", new JsonPrimitive(Utils.formatLengthM(device.freeSpace)));
            jdevices.add(jdevice);
        }
        String devices = jdevices.toString();
        params.put("devices", devices);
        disposables.add(ApiHandler.getBaseApi().commonFieldPost(url, params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(jsonObject -> logReportResult(jsonObject),
                        throwable -> logReportError(throwable)));
    }

    private static void logReportResult(JsonObject jsonObject) throws Exception {
        LoggerUtil.e(jsonObject.toString());
    }

    private static void logReportError(Throwable throwable) throws Exception {
        LoggerUtil.e(throwable.toString());
    }

    private static void onRetryContinue(View v) {

    }

    private static void onPrepareCancel(View view) {

    }

    private void showNetworkError() {
        // A second error while a dialog is open is dropped.
        if (dialogShowing)
            return;
        dialogShowing = true;
        DialogUtil.Action yesAction = new DialogUtil.Action();
        yesAction.action = "确认";
        // Retry clears the flag and asks the session's schedule queue to try again. Dismissing
        // only clears the flag.
        yesAction.listener = v -> onNetworkRetry(v);
        DialogUtil.showImageDialog(activity, null, "异常提醒", "网络异常,请点击重试", null,
                yesAction, null, null, v -> onNetworkDismiss(v));
    }

    private void onNetworkRetry(View v) {
        retryNetwork();
    }

    private void onNetworkDismiss(View v) {
        dialogShowing = false;
    }

    private void retryNetwork() {
        dialogShowing = false;
        sessionManager.getScheduleQueue().retry();
    }

    private void showStorageError() {
        if (dialogShowing)
            return;
        // Unlike the network dialog, this one offers no retry. Confirm and dismiss both only clear
        // the flag.
        dialogShowing = true;
        DialogUtil.Action yesAction = new DialogUtil.Action();
        yesAction.action = "确认";
        yesAction.listener = v -> onStorageConfirm(v);
        DialogUtil.showImageDialog(activity, null, "异常提醒", "设备内存不足,请清理系统内存后重新准备", null,
                yesAction, null, null, v -> onStorageDismiss(v));
    }

    private void onStorageConfirm(View v) {
        dialogShowing = false;
    }

    private void onStorageDismiss(View v) {
        dialogShowing = false;
    }

    /**
     * Kept so stopServer can stop it. serverStarting stops a second start while error reports keep
     * arriving from devices.
     */
    private LocalFtpServer server;
    private boolean serverStarting;

    private void startServer() {
        // The server starts on the IO thread and the result comes back on the main thread.
        // serverStarting is set when the subscription begins, before the server is built.
        disposables.add(Observable.create(this::createServer)
                .doOnSubscribe(disposable -> onServerStarting(disposable))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(started -> onServerStarted(started)));
    }

    private void createServer(ObservableEmitter<Boolean> emitter) throws Exception {
        File cacheDir = VideoCache.getCacheDir(AppHelper.getApp());
        // The server shares the video cache folder on fixed port 12346, using the FTP user and
        // password stored in preferences.
        server = new LocalFtpServer(PreferenceUtil.getFtpUser(AppHelper.getApp()),
                PreferenceUtil.getFtpPassword(AppHelper.getApp()), cacheDir.getAbsolutePath(),
                12346);
        boolean result = server.start();
        emitter.onNext(result);
        emitter.onComplete();
    }

    private void onServerStarting(Disposable subscription) throws Exception {
        serverStarting = true;
    }

    private void onServerStarted(Boolean result) throws Exception {
        // On success the next device is scheduled. On failure the flag is cleared, so a later
        // error report can try again.
        if (result) {
            DeviceManager.getInstance().startSchedule(registry.findDevice());
        } else {
            serverStarting = false;
            Utils.toast(activity, "服务器打开失败");
        }
    }

    private void stopServer() {
        // The flag is cleared only when a server object exists. The field keeps the stopped
        // server.
        if (server != null) {
            server.stop();
            serverStarting = false;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops events, subscriptions and session callbacks before the session is stopped with
        // true, and last stops the FTP server.
        EventBus.getDefault().unregister(this);
        disposables.dispose();
        sessionManager.removeListener(callback);
        sessionManager.stop(true);
        stopServer();
    }

    // index 0 is the add entry, the rest are class cards
    private static int resolveClassType(int position, LessonSchedule item) {
        return position > 0 ? 1 : 0;
    }

    /**
     * An inner class, so it updates this fragment's lists, buttons and fields directly from
     * session events.
     */
    private class DeviceCallback extends DeviceSessionManager.SessionListener {

        @Override
        public void onLock() {
            // The first three lock notifications are only counted. The fourth and every later one
            // sign the user out and close the activity. lockCount is never reset here.
            if (lockCount < 3) {
                lockCount++;
            } else {
                if (activity != null) {
                    Utils.toast(activity, "当前WIFI下有其他助教登录，您被退出登录");
                    activity.finish();
                }
            }
        }

        @Override
        public void onDeviceAdded(DeviceInfo device) {
            // A newly found device is told its alias, taken from its state field.
            DeviceManager.getInstance().assignAlias(device.address, device.state);
        }

        @Override
        public void onDeviceUpdated(DeviceInfo device) {
            // Each call puts the device at the top and scrolls to it. The next button is checked
            // again only in the steps that show devices.
            scanItems.add(0, device);
            scanAdapter.notifyItemInserted(0);
            scanList.scrollToPosition(0);
            deviceCountText.setText(Utils.format("共发现%d台设备", scanItems.size()));
            if (step == 1)
                updateScanButton();
            else if (step == 2) {
                updatePrepareButton();
            }
        }

        @Override
        public void onDeviceStatusChanged(DeviceInfo device) {
            // Status changes matter only once devices are being chosen or prepared. Earlier steps
            // ignore them.
            if (step <= 1)
                return;
            int position = scanItems.indexOf(device);
            scanAdapter.notifyItemChanged(position);
            if (step == 3) {
                // In step 3, an available device with errorCode 1 starts the FTP server if it is
                // not already starting. An unavailable device with any error moves scheduling on
                // to the next device. For example, errorCode 2 on an unavailable device calls
                // startSchedule again.
                if (device.errorCode >= 1) {
                    updatePreparingButton();
                }
                if (device.isAvailable()) {
                    if (device.errorCode == 1 && !serverStarting)
                        startServer();
                } else if (device.errorCode >= 1) {
                    LoggerUtil.e("Device: " + device.state);
                    DeviceManager.getInstance().startSchedule(registry.findDevice());
                }
            }
        }

        @Override
        public void onCacheResult(String id, int result, int length, int totalLen) {
            // Reports count only while the session runs. A result of 1 opens the storage dialog,
            // and any other value opens the network dialog.
            if (sessionManager.isRunning()) {
                if (result == 1) {
                    showStorageError();
                } else {
                    showNetworkError();
                }
            }
        }
    }

}
