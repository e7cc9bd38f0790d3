package com.valletix.student.util;

import java.io.File;

/**
 * Where the network test talks to and downloads into.
 */
public class AppConfig {

    /** The app's API base URL, ending in "/". */
    public static String getBaseUrl() {
        return AppHelper.getBaseUrl();
    }

    /** A folder for test downloads only; its files may be deleted at any time. Never the video cache. */
    public static File getCacheDir() {
        return AppHelper.getTestDownloadDir();
    }
}
