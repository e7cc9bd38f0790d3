/*
 * Base fragment whose helper methods each build one JSON object, with the command name and the
 * given fields. Each passes the object's text to verifyResult, the one method a subclass overrides
 * to deliver it. Here verifyResult is empty, so the helpers have no visible effect. The fragment
 * also keeps the title set for a page's audio, which getAudioName returns for the notification.
 */
package com.jalrorix.commonlib.fragment;

import android.support.v4.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jalrorix.commonlib.model.EvalResult;

/**
 * A part of a screen that a page lives in. The app's answers to the page are JSON objects, each
 * with the "command" it answers, handed to verifyResult; AbsWebViewFragment passes them into its
 * page. This base has no page, so its answers go nowhere.
 */
public class AbsFragment extends Fragment {
    /**
     * Null until setSubPageTitle is called.
     */
    private String subPageTitle;

    public interface CloseViewListener {
        void closeSelf();
    }

    public interface InterruptListener {
        void onHideInterrupt();

        void onTitleChanged(String title);
    }

    /**
     * Passes one answer, a JSON object, to the page.
     */
    public void verifyResult(String json) {
    }

    /**
     * The pairs alternate key and value, so each pairs[i] must be a String and the count must be
     * even, or the cast or the index throws. Gson turns each value into its JSON form, so booleans
     * and numbers keep their types and EvalResult or JsonObject values stay nested:
     * answer("playcontrol", "index", 2, "play", true) gives
     * {"command":"playcontrol","index":2,"play":true}.
     */
    private void answer(String command, Object... pairs) {
        JsonObject object = new JsonObject();
        object.addProperty("command", command);
        Gson gson = new Gson();
        for (int i = 0; i < pairs.length; i += 2) {
            object.add((String) pairs[i], gson.toJsonTree(pairs[i + 1]));
        }
        verifyResult(object.toString());
    }

    public void postVideoPlay(String eventType, String interruptResult, String coins, boolean notify) {
        // coins is sent as given, a string, and notify as a JSON boolean.
        answer("videoplay", "event_type", eventType, "interrupt", interruptResult, "coins", coins, "notify", notify);
    }

    public void onScanResult(String query, String content) {
        answer("openscanner", "query", query, "content", content);
    }

    public void onFileUploadByHttp(String objId, String url, String objectKey, String base64, String imgName,
                                   String mediaType, String size, String extension, String digest) {
        answer("uploadimage", "obj_id", objId, "url", url, "object_key", objectKey, "base64", base64,
                "img_name", imgName, "media_type", mediaType, "size", size, "extension", extension, "digest", digest);
    }

    public void onImageChoosed(String objId, String path, String base64, String imgName, String mediaType,
                               String size, String extension, String digest) {
        answer("chooseimage", "obj_id", objId, "path", path, "base64", base64, "img_name", imgName,
                "media_type", mediaType, "size", size, "extension", extension, "digest", digest);
    }

    /**
     * The title of what the page plays, as the notification shows it.
     */
    public void setSubPageTitle(String title) {
        subPageTitle = title;
    }

    /**
     * Returns whatever setSubPageTitle stored last, or null.
     */
    public String getAudioName() {
        return subPageTitle;
    }

    public void worksUploadResult(boolean success, String result) {
        answer("worksupload", "success", success, "result", result);
    }

    public void notifyPlayControl(int index, boolean play) {
        answer("playcontrol", "index", index, "play", play);
    }

    public void notifyPlayUpdate(long position, String url) {
        answer("playupdate", "position", position, "url", url);
    }

    public void notifyStatus(String url, String status) {
        answer("playstatus", "url", url, "status", status);
    }

    public void onAudioScoreInitResult(boolean success) {
        answer("audioscoreinit", "success", success);
    }

    public void onAudioScoreVolume(int volume) {
        answer("audioscorevolume", "volume", volume);
    }

    public void onAudioScoreResult(EvalResult result) {
        // Gson serializes the EvalResult from its fields into a nested object.
        answer("audioscoreresult", "result", result);
    }

    public void onAudioScoreCancel(EvalResult result) {
        answer("audioscorecancel", "result", result);
    }

    public void onAudioScoreUploadResult(boolean success, String activityId) {
        answer("audioscoreupload", "success", success, "activityid", activityId);
    }

    public void notifyReply(JsonObject replyObject, String content) {
        // replyObject is nested as an object, not as its text.
        answer("reply", "reply", replyObject, "content", content);
    }
}
