package com.jalrorix.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Files of the app: the cache folder holds one file a key (a name or an address), named by the
 * key's MD5; a cached file counts as expired after a week.
 */
public class FileUtil {
    private static final long EXPIRE_MILLIS = 7L * 24 * 3600 * 1000;

    public static File getFileCacheDir(Context context) {
        File dir = new File(context.getCacheDir(), "files");
        dir.mkdirs();
        return dir;
    }

    /**
     * The cache file of that key (it may not exist yet).
     */
    public static File getCachedFile(Context context, String key) {
        return new File(context.getCacheDir(), md5(key));
    }

    public static String FileToString(File file, String charset) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), charset);
    }

    public static void StringToFile(String text, File file, String charset) throws IOException {
        Files.write(file.toPath(), text.getBytes(charset));
    }

    public static boolean isFileExpired(File file) {
        return System.currentTimeMillis() - file.lastModified() > EXPIRE_MILLIS;
    }

    public static void deleteDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        dir.delete();
    }

    public static boolean renameFile(File from, File to) {
        return from.exists() && (!to.exists() || to.delete()) && from.renameTo(to);
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
