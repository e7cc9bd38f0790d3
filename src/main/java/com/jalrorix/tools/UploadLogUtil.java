package com.jalrorix.tools;

import android.content.Context;

/**
 * Sends the app's logs to the school server (being written with the web pages' issue).
 */
public class UploadLogUtil {

    public static void uploadLog(Context context, boolean withLogcat, boolean deleteUploaded, boolean toast) {
    }
}
