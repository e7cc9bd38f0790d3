/*
 * Checks go through ContextCompat; requests go through a short-lived fragment added to the
 * activity, which takes the system's reply, removes itself and then decides whether to run the
 * callback. A request with nothing missing runs the callback at once, on the caller's thread,
 * without showing anything.
 */
package com.jalrorix.tools;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions: asks Android for the permissions that are not granted yet and runs the
 * callback once all of them are granted. A denial leaves the callback unrun.
 */
public class PermissionUtil {
    private static final String TAG = "PermissionUtil";
    private static final int REQUEST_CODE = 1;

    public interface GrantedCallback {
        void action();
    }

    public static boolean checkPermission(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(FragmentActivity activity, GrantedCallback callback, String... permissions) {
        requestPermissionFirst(activity, callback, permissions);
    }

    public static void requestPermissionFirst(FragmentActivity activity, GrantedCallback callback, String... permissions) {
        // Only permissions not yet granted are asked for; when all are granted, or the list is
        // empty, no dialog shows.
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.action();
            return;
        }
        // A headless fragment receives the result, so the activity needs no code of its own.
        RequestFragment fragment = new RequestFragment();
        fragment.callback = callback;
        // Each fragment gets a unique tag so concurrent requests don't collide, and the commit is
        // immediate because the fragment must be attached before it can call requestPermissions.
        activity.getSupportFragmentManager().beginTransaction()
                .add(fragment, TAG + System.nanoTime()).commitNowAllowingStateLoss();
        fragment.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
    }

    /**
     * An empty result, which Android gives when the request is interrupted, counts as not granted.
     */
    private static boolean allGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return grantResults.length > 0;
    }

    public static class RequestFragment extends Fragment {
        /**
         * Held only in memory; a fragment the system recreates has none, hence the null check
         * before running it.
         */
        private GrantedCallback callback;

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            // The fragment removes itself first so finished requests don't pile up in the manager.
            if (getFragmentManager() != null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
            if (requestCode == REQUEST_CODE && callback != null && allGranted(grantResults)) {
                callback.action();
            }
        }
    }
}
