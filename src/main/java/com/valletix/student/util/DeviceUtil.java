/*
 * Reports device identity and capacity. The UUID comes from a factory built on the application
 * that AppHelper holds, so AppHelper.init must already have run. The model comes from Build.
 * Storage figures are measured on the volume holding the video cache directory, and the text
 * variants format those byte counts through Utils.formatLengthString. The local address is the
 * first non-loopback IPv4 address found.
 */
package com.valletix.student.util;

import android.os.Build;
import android.os.StatFs;

import com.jalrorix.util.DeviceUuidFactory;
import com.jalrorix.util.Utils;
import com.jalrorix.videocache.VideoCache;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class DeviceUtil {

    public static String getDeviceUuid() {
        return new DeviceUuidFactory(AppHelper.getApp()).getDeviceUuid().toString();
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Measures the whole filesystem that holds the video cache, not the directory's own size. The
     * directory is created first because StatFs needs an existing path. The result is block size
     * times block count, e.g. 4096 × 1,000,000 = 4,096,000,000 bytes.
     */
    private static long getTotalStorage() {
        File path = VideoCache.getCacheDir(AppHelper.getApp());
        if (!path.exists()) {
            path.mkdir();
        }
        StatFs statFs = new StatFs(path.getPath());
        long blockSizeLong =  statFs.getBlockSizeLong() ;
        long blockCountLong = statFs.getBlockCountLong();
        return blockSizeLong * blockCountLong;
    }

    public static String getTotalStorageText() {
        return Utils.formatLengthString(getTotalStorage());
    }

    /**
     * Works like getTotalStorage but multiplies by the blocks available to applications, which can
     * be fewer than the free blocks. For example, 4096 × 250,000 = 1,024,000,000 bytes.
     */
    public static long getAvailableStorage() {
        File path = VideoCache.getCacheDir(AppHelper.getApp());
        if (!path.exists()) {
            path.mkdir();
        }
        StatFs statFs = new StatFs(path.getPath());
        long blockSizeLong =  statFs.getBlockSizeLong() ;
        long availableBlocksLong = statFs.getAvailableBlocksLong();
        return blockSizeLong * availableBlocksLong;
    }

    public static String getAvailableStorageText() {
        return Utils.formatLengthString(getAvailableStorage());
    }

    /**
     * Walks the interfaces and their addresses in enumeration order and returns the first address
     * that is IPv4 and not loopback. IPv6 addresses are skipped. Returns null when no such address
     * exists or when listing the interfaces throws SocketException.
     */
    public static InetAddress getLocalIpv4Address() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface networkInterface = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress;
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
