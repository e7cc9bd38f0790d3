package com.jalrorix.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileUtil {

    /**
     * A file of that name in the app's cache folder (it may not exist yet).
     */
    public static File getCachedFile(Context context, String name) {
        return new File(context.getCacheDir(), name);
    }

    public static String FileToString(File file, String charset) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), charset);
    }

    public static void StringToFile(String text, File file, String charset) throws IOException {
        Files.write(file.toPath(), text.getBytes(charset));
    }
}
