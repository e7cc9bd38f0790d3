/*
 * Writes and reads a work's detail files as JSON in its folder from HfxFileUtil; each save method
 * builds a small JSON object or bean and write replaces the file. HFXWorksUtil reads the match,
 * class, extra and commit files back by name when it builds the submit form, so these file names
 * must match there. The upload and video files are read back here through read.
 */
package com.jalrorix.hfx.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalrorix.hfx.bean.UploadInfo;
import com.jalrorix.hfx.bean.VideoInfo;
import com.jalrorix.util.FileUtil;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * A work's details, kept as JSON files in its folder: the match it is for, its class, how it is
 * uploaded, the page's extra, its commit details and, for a video, the video's details.
 */
public class HfxUtil {
    private static final Gson gson = new Gson();

    /**
     * Replaces the whole file. An IOException goes to the caller, except in saveCommitInfo, which
     * only prints it.
     */
    private static void write(Context context, String workId, String name, Object value) throws IOException {
        try (Writer writer = new FileWriter(new File(HfxFileUtil.getUserWorkDir(context, workId), name))) {
            gson.toJson(value, writer);
        }
    }

    /**
     * Returns null when the file is missing, unreadable or not valid JSON for the type, so callers
     * must treat null as no details.
     */
    private static <T> T read(Context context, String workId, String name, Class<T> type) {
        File file = new File(HfxFileUtil.getUserWorkDir(context, workId), name);
        if (!file.exists()) {
            return null;
        }
        try (Reader reader = new FileReader(file)) {
            return gson.fromJson(reader, type);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public static void saveMatchInfo(Context context, String workId, String matchId, String matchName, String submitUrl) throws IOException {
        JsonObject match = new JsonObject();
        match.addProperty("matchid", matchId);
        match.addProperty("matchname", matchName);
        match.addProperty("submiturl", submitUrl);
        write(context, workId, "match_info.json", match);
    }

    public static void saveClassInfo(Context context, String workId, JsonElement transmissionParam, JsonElement classCheck) throws IOException {
        JsonObject info = new JsonObject();
        // A null element is stored as JSON null, so both keys stay in the file.
        info.add("transmissionparam", transmissionParam);
        info.add("classcheck", classCheck);
        write(context, workId, "class_info.json", info);
    }

    public static void saveDirectUploadInfo(Context context, String workId, boolean directUpload) throws IOException {
        UploadInfo info = new UploadInfo();
        info.direct_upload = directUpload;
        write(context, workId, "upload_info.json", info);
    }

    public static void saveExtraInfo(Context context, String workId, String extra) throws IOException {
        JsonObject info = new JsonObject();
        info.addProperty("extra", extra);
        write(context, workId, "extra_info.json", info);
    }

    public static UploadInfo getDirectUploadInfo(Context context, String workId) {
        return read(context, workId, "upload_info.json", UploadInfo.class);
    }

    public static VideoInfo getVideoInfo(Context context, String workId) {
        VideoInfo info = read(context, workId, "video_info.json", VideoInfo.class);
        // A saved video without its own id falls back to the work id, e.g. work w1 gives videoId
        // w1.
        if (info != null && info.videoId == null) {
            info.videoId = workId;
        }
        return info;
    }

    public static void deleteWork(Context context, String workId) {
        // getUserWorkDir creates the folder if it is absent before it is removed with its files.
        FileUtil.deleteDir(HfxFileUtil.getUserWorkDir(context, workId));
    }

    public static void saveCommitInfo(Context context, String workId, String subtype, String workName, String introduce, String icon) {
        JsonObject info = new JsonObject();
        info.addProperty("subtype", subtype);
        info.addProperty("work_name", workName);
        info.addProperty("introduce", introduce);
        info.addProperty("icon", icon);
        try {
            write(context, workId, "commit_info.json", info);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
