package com.jalrorix.tools;

import android.content.Context;
import android.content.Intent;

import com.valletix.student.util.AppHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Plug-ins: the APKs the app ships in assets/plugins are installed into the app's private
 * "plugins" folder, one file each, under their asset name. Plug-in classes that ship inside the
 * app are made by name.
 */
public class RePluginUtil {
    private static final String ASSET_DIR = "plugins";

    /**
     * Copies every shipped plug-in that is not installed yet. An app that ships none has nothing
     * to install.
     */
    public static void installPluginFromAssets(Context context) throws IOException {
        String[] names = context.getAssets().list(ASSET_DIR);
        if (names == null) {
            return;
        }
        File dir = context.getDir(ASSET_DIR, Context.MODE_PRIVATE);
        byte[] buffer = new byte[8192];
        for (String name : names) {
            File target = new File(dir, name);
            if (target.exists()) {
                continue;
            }
            try (InputStream in = context.getAssets().open(ASSET_DIR + "/" + name);
                 OutputStream out = new FileOutputStream(target)) {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
        }
    }

    /**
     * A new instance of the plug-in's class, made by name with its no-argument constructor, or
     * null when it can't be made.
     */
    public static <T> T asInstance(String plugin, String className, Class<T> type) {
        try {
            return type.cast(Class.forName(className).newInstance());
        } catch (ReflectiveOperationException | ClassCastException e) {
            LoggerUtil.e(e, "插件 " + plugin + " 没有类 " + className);
            return null;
        }
    }

    /**
     * A plug-in is installed when its APK is in the plug-ins folder.
     */
    public static boolean isPluginInstalled(String plugin) {
        return plugin != null && new File(AppHelper.getApp().getDir(ASSET_DIR, Context.MODE_PRIVATE), plugin).exists();
    }

    /**
     * Opens the plug-in's activity, which ships inside the app.
     */
    public static void startActivity(Context context, String plugin, String className) {
        context.startActivity(new Intent().setClassName(context, className));
    }
}
