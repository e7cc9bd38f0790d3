package com.jalrorix.commonlib.listener;

import android.net.Uri;

/**
 * The video a user chose, or why none came: 1 cancelled, 2 unreadable, 3 shorter than 10 s.
 */
public interface VideoChooseListener {
    void onVideoChoose(Uri uri, String path);

    void onError(int errorCode, String msg);
}
