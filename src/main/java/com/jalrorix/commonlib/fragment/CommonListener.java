/*
 * Declares the callbacks a hosting screen implements to serve a page's requests: opening
 * vocabulary, PK and test screens, recording and audio scoring, media playback, uploads,
 * downloads, notifications and class actions. Most are void and take the page's Cmd, a raw
 * JsonObject or a few plain strings. Five return a String, and hasDefaultMenu returns a boolean to
 * the caller. SimpleCommonListener supplies empty versions of all of them.
 */
package com.jalrorix.commonlib.fragment;

import com.google.gson.JsonObject;
import com.jalrorix.commonlib.model.Cmd;

/**
 * What a web page may ask of the app that hosts it. AbsWebViewFragment reads the page's commands
 * and calls these; the fragment that made the call is passed where the app answers later.
 */
public interface CommonListener {
    void onCommitWork();

    void onWorksUpload(AbsFragment fragment, Cmd cmd);

    void onOpenVocab(String type, String vocabId, String url);

    void onOpenPk(String type, String vocabId, String url);

    void onCheckVocab(String type, String url, String checkUrl);

    void onBackControl();

    /**
     * One of the calls whose result goes back to the caller; the empty base returns null here, so
     * a caller has to allow for null.
     */
    String onStartRecord(AbsFragment fragment, Cmd cmd);

    void onEndRecord();

    void onPlayBgMusic(Cmd cmd);

    void onControlBgMusic(Cmd cmd);

    void onPlaySound(Cmd cmd);

    void onMsgError(Exception e);

    String getSystemInfo();

    void onAppAction(Cmd cmd);

    String getBooks();

    void onOpenUrl(String url);

    void onVideoPlay(AbsFragment fragment, JsonObject jsonObject);

    void onOpenScanner(AbsFragment fragment);

    void onPhotoView(Cmd cmd);

    void onStartUpload(Cmd cmd);

    void onUploadImage(AbsFragment fragment, Cmd cmd);

    void onChooseImage(AbsFragment fragment, Cmd cmd);

    void onPlayOperate(Cmd cmd);

    void onPlayAudio(AbsFragment fragment, Cmd cmd);

    void onShowNotification(Cmd cmd);

    void onCancelNotification(Cmd cmd);

    void onDownload(AbsFragment fragment, Cmd cmd);

    void onAudioScoreInit(AbsFragment fragment, Cmd cmd);

    /**
     * Takes the text and evaluation type as plain strings, while the init and upload steps of
     * scoring take the fragment and the whole Cmd.
     */
    void onStartAudioScore(String content, String evalType);

    void onStopAudioScore();

    void onCancelAudioScore();

    void onAudioScoreUpload(AbsFragment fragment, Cmd cmd);

    void onOpenChineseTest(Cmd cmd);

    void onOpenAudioScore(Cmd cmd);

    String onQueryCsMsg();

    String onGetGroupUnread(String groupId);

    void onCheckFace(JsonObject jsonObject);

    void onReviewClass(JsonObject jsonObject);

    void onVerifyExercise(JsonObject jsonObject);

    void onExerciseReview(JsonObject jsonObject);

    void onEnterClass(JsonObject jsonObject);

    void onDetectDevice();

    void onUploadLog(AbsFragment fragment);

    void openSettingView();

    void onModifyWork(Cmd cmd);

    void onDownloadApp(Cmd cmd);

    boolean hasDefaultMenu(String name);

    void onOpenPackage(AbsFragment fragment, Cmd cmd);

    void onPausePackage(AbsFragment fragment, Cmd cmd);

    void onSetTabRead(JsonObject data);

    void onOpenView(JsonObject data, String pageKey, String packageName);
}
