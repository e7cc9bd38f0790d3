/*
 * Keeps the ordered list of devices that have reported in, with the local device always at index
 * 0, and tracks their health through errorCode. Reports from DeviceSessionManager add devices,
 * refresh address and lastSeen, or overwrite progress and cache state. Each change is pushed to
 * the single DeviceEventListener. Once startPolling runs, a main-thread timer marks remote devices
 * silent for over 30 seconds as errorCode 2 and clears that code when they reappear. The query
 * methods filter the live list by errorCode and online.
 */
package com.valletix.student.device;

import android.text.TextUtils;

import com.valletix.student.util.DeviceUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DeviceRegistry {
    /**
     * Shared live list that every query method reads; a device's index is fixed when it is added,
     * because entries are only appended or cleared together.
     */
    private List<DeviceInfo> devices = new ArrayList<>();
    private Disposable subscription;
    private DeviceEventListener listener;

    void setListener(DeviceEventListener listener) {
        this.listener = listener;
    }

    /**
     * Only a ping refreshes lastSeen for an existing device, so the timeout in checkTimeouts
     * depends on pings arriving within 30 seconds; status reports do not count.
     */
    void updateAddress(String deviceId, InetAddress address) {
        for (DeviceInfo info : devices) {
            if (TextUtils.equals(deviceId, info.deviceId)) {
                info.address = address;
                info.lastSeen = System.currentTimeMillis();
                break;
            }
        }
    }

    void addDevice(String deviceId, InetAddress address, String totalSpace, String freeSpace, String model, String os) {
        // the first device accepted must be this device itself
        if (devices.size() == 0) {
            InetAddress localAddress = DeviceUtil.getLocalIpv4Address();
            // Host address strings are compared, so if the local IPv4 address is unknown the
            // registry stays empty and every report is dropped.
            if (localAddress == null || !TextUtils.equals(localAddress.getHostAddress(), address.getHostAddress())) {
                return;
            }
        }
        // A repeat report re-sends only onDeviceAdded for the stored entry and leaves its address,
        // space and lastSeen untouched.
        for (DeviceInfo info : devices) {
            if (TextUtils.equals(deviceId, info.deviceId)) {
                if (listener != null) listener.onDeviceAdded(info);
                return;
            }
        }
        DeviceInfo info = new DeviceInfo();
        info.deviceId = deviceId;
        info.address = address;
        // The index the device is about to take: the first device gets "0", the second "1", and so
        // on.
        info.state = String.valueOf(devices.size());
        info.totalSpace = totalSpace;
        info.freeSpace = freeSpace;
        info.model = model;
        info.os = os;
        info.lastSeen = System.currentTimeMillis();
        info.online = true;
        // -1 means no error; codes 2 to 4 count as errors in findDevice and getErrorDevices, while
        // code 1 is excluded from timeouts and ready devices.
        info.errorCode = -1;
        devices.add(info);
        if (listener != null) {
            listener.onDeviceAdded(info);
            listener.onDeviceUpdated(info);
        }
    }

    void updateCacheState(String deviceId, int cacheState) {
        DeviceInfo device = null;
        for (DeviceInfo info : devices) {
            if (TextUtils.equals(info.deviceId, deviceId)) {
                device = info;
                break;
            }
        }
        if (device == null) return;
        device.cacheState = cacheState;
        if (listener != null) listener.onDeviceStatusChanged(device);
    }

    void updateStatus(String deviceId, String freeSpace, int progress, int errorCode) {
        DeviceInfo device = null;
        for (DeviceInfo info : devices) {
            if (TextUtils.equals(info.deviceId, deviceId)) {
                device = info;
                break;
            }
        }
        if (device == null) return;
        // Only codes 3 and 4 set a message, so any other code keeps the previous errorMessage.
        if (errorCode == 3) device.errorMessage = "设备内存不足";
        else if (errorCode == 4) device.errorMessage = "网络连接异常";
        device.freeSpace = freeSpace;
        device.progress = progress;
        device.errorCode = errorCode;
        if (listener != null) listener.onDeviceStatusChanged(device);
    }

    public void startPolling() {
        stopPolling();
        // Any earlier timer is disposed first so only one runs; the first check fires 10 seconds
        // after start and then every 10 seconds.
        subscription = Observable.interval(10, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(t -> checkTimeouts(t));
    }

    private void checkTimeouts(Long time) throws Exception {
        // index 0 is the local device and is never timed out
        for (int i = 1; i < devices.size(); ++i) {
            DeviceInfo item = devices.get(i);
            // Example: a device last seen 31 s ago with errorCode -1 is set to 2 and announced
            // once. Later ticks skip it while the code stays 2, and a fresh ping resets it to -1.
            // A device already at 3 or 4 is overwritten with 2 on timeout.
            if (System.currentTimeMillis() - item.lastSeen > 30000 && item.errorCode != 1) {
                if (item.errorCode != 2) {
                    item.errorCode = 2;
                    item.errorMessage = "设备连接异常";
                    if (listener != null) listener.onDeviceStatusChanged(item);
                }
            } else if (item.errorCode == 2) {
                item.errorCode = -1;
                if (listener != null) listener.onDeviceStatusChanged(item);
            }
        }
    }

    void stopPolling() {
        // The field is not cleared, so calling this again just disposes the same subscription
        // again.
        if (subscription != null) subscription.dispose();
    }

    void clear() {
        devices.clear();
    }

    public List<DeviceInfo> getDevices() {
        // The internal list itself is returned, so callers see later changes and any edits they
        // make go straight into the registry.
        return devices;
    }

    /**
     * Prefers the first device with no error (-1, or 0 if reported), then the first with code 2 or
     * higher; devices with code 1 are never returned, and null comes back if no other device
     * exists.
     */
    public DeviceInfo findDevice() {
        for (DeviceInfo info : devices) {
            if (info.errorCode < 1) return info;
        }
        for (DeviceInfo info : devices) {
            if (info.errorCode > 1) return info;
        }
        return null;
    }

    public List<DeviceInfo> getOnlineDevices() {
        List<DeviceInfo> infos = new ArrayList<>();
        for (DeviceInfo info : devices) {
            if (info.online) infos.add(info);
        }
        return infos;
    }

    /**
     * Devices are marked online when added, so this keeps every device except those with errorCode
     * 1.
     */
    public List<DeviceInfo> getReadyDevices() {
        List<DeviceInfo> infos = new ArrayList<>();
        for (DeviceInfo info : devices) {
            if (info.errorCode != 1 && info.online) infos.add(info);
        }
        return infos;
    }

    public List<DeviceInfo> getErrorDevices() {
        List<DeviceInfo> infos = new ArrayList<>();
        for (DeviceInfo info : devices) {
            if (info.errorCode > 1) infos.add(info);
        }
        return infos;
    }

    public interface DeviceEventListener {
        void onDeviceAdded(DeviceInfo newItem);

        void onDeviceUpdated(DeviceInfo item);

        void onDeviceStatusChanged(DeviceInfo item);
    }
}
