/*
 * Handles JSON messages that arrive from other devices and switches on their "type" field. After
 * start, the manager owns a DeviceRegistry: device reports, pings and progress go into it, and its
 * events reach the registered SessionListeners only while running. When not running, schedule
 * messages move a ScheduleController through modes 1, 2 and 3. Its fetch and download callbacks
 * update phase, cacheState and scheduleStatus, and progress is sent back to the sender through
 * DeviceManager. Listeners are held weakly, and most notifications depend on isRunning and mode.
 */
package com.valletix.student.device;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valletix.student.cache.ScheduleController;
import com.valletix.student.cache.VsCacheEntity;
import com.valletix.student.util.DeviceUtil;
import com.jalrorix.tools.LoggerUtil;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DeviceSessionManager implements DeviceRegistry.DeviceEventListener,
        ScheduleController.ScheduleListener {
    private DeviceRegistry registry;
    private ScheduleController scheduleQueue;
    /**
     * 1 between start and stop(true), 0 otherwise; isRunning reads it.
     */
    private int state = 0;
    /**
     * 1 at construction and after stopSchedule, 2 once a schedule message is handled, 3 once the
     * schedule status is known and a download has been resumed.
     */
    private int mode = 0;
    /**
     * 0 after reset, 1 after a fetch error, 2 while fetching, 3 after a successful fetch; values
     * below 2 mean schedules must be fetched again.
     */
    private int phase;
    private int scheduleStatus;
    private int lastProgress;
    private int cacheState = -1;
    private boolean scheduleReady;
    private InetAddress deviceAddress;
    private String alias = "";
    /**
     * Weak references keep listeners from being held alive; cleared entries stay in the list and
     * every loop skips them with a null check.
     */
    private List<WeakReference<SessionListener>> listeners;

    DeviceSessionManager() {
        listeners = new ArrayList<>();
        scheduleQueue = new ScheduleController();
        scheduleQueue.setListener(this);
        // The ScheduleController listener is set before setMode, so switchMode runs with mode 1
        // and a not-running flag.
        setMode(1);
    }

    public void addListener(SessionListener listener) {
        listeners.add(new WeakReference<>(listener));
    }

    public void removeListener(SessionListener listener) {
        Iterator<WeakReference<SessionListener>> it = listeners.iterator();
        while (it.hasNext()) {
            WeakReference<SessionListener> ref = it.next();
            // Only live references equal to the argument are removed; cleared entries are left in
            // place.
            if (ref.get() != null && ref.get().equals(listener)) it.remove();
        }
    }

    /**
     * A new empty registry replaces any earlier one each time, and polling is not started here, so
     * startPolling must be called on the registry separately.
     */
    public void start() {
        state = 1;
        registry = new DeviceRegistry();
        registry.setListener(this);
        scheduleQueue.cancelDownload();
    }

    /**
     * Needs a non-null registry, so start must have run and no stop(true) may have followed, or
     * this throws NullPointerException. With false, the emptied registry is kept and the manager
     * stays running.
     */
    public void stop(boolean resetState) {
        DeviceManager.getInstance().stopLock();
        DeviceManager.getInstance().stopAssign();
        DeviceManager.getInstance().stopSchedules(registry.getOnlineDevices());
        registry.stopPolling();
        registry.clear();
        if (resetState) {
            state = 0;
            registry = null;
        }
    }

    public boolean isRunning() {
        return state == 1;
    }

    public DeviceRegistry getRegistry() {
        return registry;
    }

    public ScheduleController getScheduleQueue() {
        return scheduleQueue;
    }

    private void setMode(int newMode) {
        mode = newMode;
        // The current running flag is passed along, so the controller sees the mode together with
        // whether start is in effect.
        scheduleQueue.switchMode(mode, isRunning());
    }

    void handleMessage(InetAddress address, JsonObject message) {
        LoggerUtil.e("收到消息： " + message + " from <<<" + address.getHostAddress());
        // Every message needs a string "type", and most also need a "data" object; a missing
        // member makes Gson's get return null, which throws here.
        switch (message.get("type").getAsString()) {
            case "assignSchedule":
                handleAssignSchedule(address, message.get("data").getAsJsonObject());
                break;
            case "schedule":
                handleSchedule(address, message.get("data").getAsJsonObject());
                break;
            case "assignAlias":
                notifyAssignAlias(message.get("data").getAsJsonObject());
                break;
            case "login":
                notifyLogin(message.get("data").getAsJsonObject());
                break;
            case "logout":
                notifyLogout(message.get("data").getAsJsonObject());
                break;
            case "lightDevice":
                notifyLightDevice();
                break;
            case "stopSchedule":
                notifyStopSchedule();
                break;
            case "close":
                notifyClose();
                break;
            case "ping":
                handlePing(message.get("data").getAsJsonObject(), address);
                break;
            case "reportDevice":
                handleReportDevice(message.get("data").getAsJsonObject(), address);
                break;
            case "reportSchedule":
                handleReportSchedule(message.get("data").getAsJsonObject());
                break;
            case "reportProgress":
                handleReportProgress(message.get("data").getAsJsonObject());
                break;
            case "lock":
                handleLock(address);
            default:
                break;
        }
    }

    private void handleLock(InetAddress address) {
        InetAddress localAddress = DeviceUtil.getLocalIpv4Address();
        // Lock messages sent from this device's own address, or received when the local address is
        // unknown, are ignored.
        if (localAddress != null && !TextUtils.equals(address.getHostAddress(), localAddress.getHostAddress())) {
            for (WeakReference<SessionListener> ref : listeners) {
                if (ref.get() != null) ref.get().onLock();
            }
        }
    }

    private void handleReportProgress(JsonObject data) {
        String deviceId = data.get("deviceId").getAsString();
        String freeSpace = data.get("freeSpace").getAsString();
        int progress = data.get("progress").getAsInt();
        int errorCode = data.get("errorCode").getAsInt();
        // Reports are dropped before start or after stop(true), since the registry is null then.
        if (registry != null)
            registry.updateStatus(deviceId, freeSpace, progress, errorCode);
    }

    private void handleReportSchedule(JsonObject data) {
        String deviceId = data.get("deviceId").getAsString();
        int cacheState = data.get("cacheState").getAsInt();
        if (registry != null)
            registry.updateCacheState(deviceId, cacheState);
    }

    private void handleReportDevice(JsonObject data, InetAddress address) {
        String deviceId = data.get("deviceId").getAsString();
        String totalSpace = data.get("totalSpace").getAsString();
        String freeSpace = data.get("freeSpace").getAsString();
        String model = data.get("model").getAsString();
        String os = data.get("os").getAsString();
        if (registry != null)
            registry.addDevice(deviceId, address, totalSpace, freeSpace, model, os);
    }

    private void handlePing(JsonObject data, InetAddress address) {
        String deviceId = data.get("deviceId").getAsString();
        // Pings only refresh devices while running, and each one also renews lastSeen for the
        // timeout check.
        if (isRunning() && registry != null)
            registry.updateAddress(deviceId, address);
    }

    private void handleAssignSchedule(InetAddress address, JsonObject data) {
        DeviceManager.getInstance().ping(address);
        DeviceManager.getInstance().reportDevice(address, alias, DeviceUtil.getTotalStorageText(), DeviceUtil.getAvailableStorageText(), DeviceUtil.getDeviceModel());
        // Entering mode 2 from any other mode first clears phase, cacheState, scheduleStatus and
        // readiness, and cancels any download.
        if (mode != 2) {
            reset();
            setMode(2);
        }
        JsonArray classIds = data.get("schedules").getAsJsonArray();
        // Example: phase 3 with the same class id array skips the fetch, while phase 1 after an
        // error, or a changed list, fetches again.
        if (phase < 2 || !classIds.equals(scheduleQueue.getClassIds())) {
            scheduleQueue.fetchSchedules(classIds);
        }
        // The status is only reported back once onStatusChanged has set it to a non-zero value.
        if (scheduleStatus != 0) {
            DeviceManager.getInstance().reportSchedule(address, alias, scheduleStatus);
        }
    }

    private void handleSchedule(InetAddress address, JsonObject data) {
        // The sender's address and alias are stored for later progress and cache reports in
        // onDownloadProgress and onDownloadStopped.
        deviceAddress = address;
        alias = data.get("alias").getAsString();
        DeviceManager.getInstance().ping(address);
        if (mode == 1) {
            reset();
            setMode(2);
            // reset has just set phase to 0, so the class ids are always loaded on this path.
            if (phase < 2) {
                scheduleQueue.loadClassIds();
            }
        }
        // Nothing more happens until onStatusChanged has marked the schedule ready; reset clears
        // that flag.
        if (!scheduleReady) return;
        // The first ready schedule message switches to mode 3, points the controller at the sender
        // and resumes. Later ones only resume again when not running.
        if (mode != 3) {
            setMode(3);
            scheduleQueue.setHostAddress(address);
            scheduleQueue.resumeDownload();
        } else if (!isRunning()) {
            scheduleQueue.resumeDownload();
        }
    }

    private void reset() {
        // Mode is left unchanged; callers set it right after calling this.
        phase = 0;
        cacheState = -1;
        scheduleStatus = 0;
        scheduleReady = false;
        scheduleQueue.cancelDownload();
    }

    private void notifyAssignAlias(JsonObject data) {
        if (!isRunning()) {
            for (WeakReference<SessionListener> ref : listeners) {
                if (ref.get() != null) ref.get().onAssignAlias(data);
            }
        }
    }

    private void notifyLogin(JsonObject data) {
        if (!isRunning()) {
            for (WeakReference<SessionListener> ref : listeners) {
                if (ref.get() != null) ref.get().onLogin(data);
            }
        }
    }

    private void notifyLogout(JsonObject data) {
        if (!isRunning()) {
            for (WeakReference<SessionListener> ref : listeners) {
                if (ref.get() != null) ref.get().onLogout(data);
            }
        }
    }

    private void notifyLightDevice() {
        if (!isRunning()) {
            for (WeakReference<SessionListener> ref : listeners) {
                if (ref.get() != null) ref.get().onLightDevice();
            }
        }
    }

    /**
     * Cancelling and returning to mode 1 happen whether or not the manager is running; only the
     * listener callback depends on running, and stopPing is always called.
     */
    private void notifyStopSchedule() {
        scheduleQueue.cancelDownload();
        setMode(1);
        if (!isRunning()) {
            for (WeakReference<SessionListener> ref : listeners) {
                if (ref.get() != null) ref.get().onStopSchedule();
            }
        }
        DeviceManager.getInstance().stopPing();
    }

    private void notifyClose() {
        if (!isRunning()) {
            for (WeakReference<SessionListener> ref : listeners) {
                if (ref.get() != null) ref.get().onClose();
            }
        }
    }

    @Override
    public void onFetchStart() {
        // Sync callbacks reach listeners only in mode 1 while not running; phase is updated in
        // every case.
        phase = 2;
        if (!isRunning() && mode == 1) {
            for (WeakReference<SessionListener> ref : listeners) {
                if (ref.get() != null) ref.get().onSyncStarted();
            }
        }
    }

    @Override
    public void onFetchSuccess() {
        phase = 3;
        if (!isRunning() && mode == 1) {
            for (WeakReference<SessionListener> ref : listeners) {
                if (ref.get() != null) ref.get().onSyncFinished();
            }
        }
    }

    @Override
    public void onError(String message) {
        phase = 1;
        if (!isRunning() && mode == 1) {
            for (WeakReference<SessionListener> ref : listeners) {
                if (ref.get() != null) ref.get().onSyncError(message);
            }
        }
    }

    @Override
    public void onScheduleLoaded(List<VsCacheEntity> entities) {
        for (WeakReference<SessionListener> ref : listeners) {
            if (ref.get() != null) ref.get().onScheduleLoaded(entities);
        }
    }

    @Override
    public void onStatusChanged(int status) {
        this.scheduleStatus = status;
        // The first status callback unlocks handleSchedule's move to mode 3.
        scheduleReady = true;
    }

    @Override
    public void onEntityProgress(VsCacheEntity entity, int progress) {
        if (!isRunning()) {
            for (WeakReference<SessionListener> ref : listeners) {
                if (ref.get() != null) ref.get().onEntityCached(entity, progress);
            }
        }
    }

    @Override
    public void onDownloadProgress(int progress) {
        lastProgress = progress;
        // Example: progress 100 gives cacheState 1 and progress 40 gives 0. In mode 1 the value is
        // stored but nothing is reported or forwarded.
        cacheState = progress == 100 ? 1 : 0;
        if (mode != 1) {
            DeviceManager.getInstance().reportProgress(deviceAddress, alias, DeviceUtil.getAvailableStorageText(),
                    progress, cacheState);
            if (!isRunning()) {
                for (WeakReference<SessionListener> ref : listeners) {
                    if (ref.get() != null) ref.get().onProgressChanged(alias, progress);
                }
            }
        }
    }

    @Override
    public void onDownloadStopped(int code) {
        // Code 2 maps to cacheState 4 and any other code maps to 3, reported with the last
        // progress seen.
        cacheState = code == 2 ? 4 : 3;
        if (mode != 1) {
            DeviceManager.getInstance().reportProgress(deviceAddress, alias, DeviceUtil.getAvailableStorageText(),
                    lastProgress, cacheState);
        }
        // Unlike the other download callbacks, this one reaches listeners in every mode and
        // running state, passing the raw code, state and mode.
        for (WeakReference<SessionListener> ref : listeners) {
            if (ref.get() != null) ref.get().onCacheResult(alias, code, state, mode);
        }
    }

    @Override
    public void onDeviceAdded(DeviceInfo info) {
        // Registry events are forwarded only while running.
        if (isRunning()) {
            for (WeakReference<SessionListener> ref : listeners) {
                if (ref.get() != null) ref.get().onDeviceAdded(info);
            }
        }
    }

    @Override
    public void onDeviceUpdated(DeviceInfo info) {
        if (isRunning()) {
            for (WeakReference<SessionListener> ref : listeners) {
                if (ref.get() != null) ref.get().onDeviceUpdated(info);
            }
        }
    }

    @Override
    public void onDeviceStatusChanged(DeviceInfo info) {
        if (isRunning()) {
            for (WeakReference<SessionListener> ref : listeners) {
                if (ref.get() != null) ref.get().onDeviceStatusChanged(info);
            }
        }
    }

    /**
     * Every callback has an empty body, so a subclass overrides only the events it needs.
     */
    public static class SessionListener {
        public void onAssignAlias(JsonObject data) {
        }

        public void onLogout(JsonObject data) {
        }

        public void onLogin(JsonObject data) {
        }

        public void onDeviceStatusChanged(JsonObject data) {
        }

        public void onLightDevice() {
        }

        public void onStopSchedule() {
        }

        public void onClose() {
        }

        public void onLock() {
        }

        public void onScheduleLoaded(List<VsCacheEntity> entityList) {
        }

        public void onSyncStarted() {
        }

        public void onEntityCached(VsCacheEntity current, int progress) {
        }

        public void onSyncError(String error) {
        }

        public void onSyncFinished() {
        }

        public void onCacheResult(String alias, int code, int state, int mode) {
        }

        public void onProgressChanged(String alias, int progress) {
        }

        public void onDeviceAdded(DeviceInfo info) {
        }

        public void onDeviceUpdated(DeviceInfo info) {
        }

        public void onDeviceStatusChanged(DeviceInfo info) {
        }
    }
}
