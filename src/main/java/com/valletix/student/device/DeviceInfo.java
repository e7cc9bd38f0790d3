/*
 * Plain record of one discovered device; DeviceRegistry fills its fields and updates them as
 * reports arrive.
 */
package com.valletix.student.device;

import android.text.TextUtils;

import java.net.InetAddress;

public class DeviceInfo {
    public String deviceId;
    public InetAddress address;
    public String os;
    /**
     * Set once to the registry index the device took when added, so "0" marks only the first,
     * local entry.
     */
    public String state;
    public String model;
    public String totalSpace;
    public String freeSpace;
    public boolean online;
    public int progress;
    public int cacheState;
    public int errorCode;
    public String errorMessage;
    long lastSeen;

    public boolean isAvailable() {
        return TextUtils.equals("0", state);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DeviceInfo) {
            // Equality uses deviceId alone; a null deviceId on this side throws
            // NullPointerException.
            return deviceId.equals(((DeviceInfo) obj).deviceId);
        }
        return false;
    }
}
