/*
 * Gives the player screens one OkHttp client, shared by every instance and created on first use.
 * It also builds a user agent from the app's package, its version name and the Android release.
 */
package com.jalrorix.commonlib.activity;

import android.content.pm.PackageManager;

import okhttp3.Call;
import okhttp3.OkHttpClient;

/**
 * The base of the maker's player screens: what they load media with over the network.
 */
public class BaseActivity extends AbsFunctionActivity {
    private static OkHttpClient client;

    public Call.Factory getOkHttpClient() {
        synchronized (BaseActivity.class) {
            // The class lock makes threads that race on first use share one client.
            if (client == null) {
                client = new OkHttpClient();
            }
            return client;
        }
    }

    public String getUserAgent() {
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        return getPackageName() + "/" + version + " (Android " + android.os.Build.VERSION.RELEASE + ")";
    }
}
