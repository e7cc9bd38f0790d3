/*
 * Implements every CommonListener call with an empty body, so a screen subclasses it and overrides
 * only the requests it serves. Each void call ignores its arguments. Each call that returns a
 * value answers with null, or with false for hasDefaultMenu, so a caller gets that default for any
 * request the subclass leaves alone.
 */
package com.jalrorix.commonlib.fragment;

import com.google.gson.JsonObject;
import com.jalrorix.commonlib.model.Cmd;

/**
 * A CommonListener that does nothing: a screen overrides the calls it serves.
 */
public class SimpleCommonListener implements CommonListener {
    /**
     * An empty body here means the request is dropped, and nothing is reported back to the caller.
     */
    @Override
    public void onCommitWork() {
    }

    @Override
    public void onWorksUpload(AbsFragment fragment, Cmd cmd) {
    }

    @Override
    public void onOpenVocab(String type, String vocabId, String url) {
    }

    @Override
    public void onOpenPk(String type, String vocabId, String url) {
    }

    @Override
    public void onCheckVocab(String type, String url, String checkUrl) {
    }

    @Override
    public void onBackControl() {
    }

    @Override
    public String onStartRecord(AbsFragment fragment, Cmd cmd) {
        // Null stands for no result from a recording that no subclass starts; a caller reads the
        // same null from any String call left unoverridden.
        return null;
    }

    @Override
    public void onEndRecord() {
    }

    @Override
    public void onPlayBgMusic(Cmd cmd) {
    }

    @Override
    public void onControlBgMusic(Cmd cmd) {
    }

    @Override
    public void onPlaySound(Cmd cmd) {
    }

    /**
     * Errors passed here are dropped unless a subclass overrides this, so a failing command leaves
     * no trace through this listener.
     */
    @Override
    public void onMsgError(Exception e) {
    }

    @Override
    public String getSystemInfo() {
        // Returns null rather than an empty string, so the caller gets no system information at
        // all.
        return null;
    }

    @Override
    public void onAppAction(Cmd cmd) {
    }

    @Override
    public String getBooks() {
        return null;
    }

    @Override
    public void onOpenUrl(String url) {
    }

    @Override
    public void onVideoPlay(AbsFragment fragment, JsonObject jsonObject) {
    }

    @Override
    public void onOpenScanner(AbsFragment fragment) {
    }

    @Override
    public void onPhotoView(Cmd cmd) {
    }

    @Override
    public void onStartUpload(Cmd cmd) {
    }

    @Override
    public void onUploadImage(AbsFragment fragment, Cmd cmd) {
    }

    @Override
    public void onChooseImage(AbsFragment fragment, Cmd cmd) {
    }

    @Override
    public void onPlayOperate(Cmd cmd) {
    }

    @Override
    public void onPlayAudio(AbsFragment fragment, Cmd cmd) {
    }

    @Override
    public void onShowNotification(Cmd cmd) {
    }

    @Override
    public void onCancelNotification(Cmd cmd) {
    }

    @Override
    public void onDownload(AbsFragment fragment, Cmd cmd) {
    }

    @Override
    public void onAudioScoreInit(AbsFragment fragment, Cmd cmd) {
    }

    @Override
    public void onStartAudioScore(String content, String evalType) {
    }

    @Override
    public void onStopAudioScore() {
    }

    @Override
    public void onCancelAudioScore() {
    }

    @Override
    public void onAudioScoreUpload(AbsFragment fragment, Cmd cmd) {
    }

    @Override
    public void onOpenChineseTest(Cmd cmd) {
    }

    @Override
    public void onOpenAudioScore(Cmd cmd) {
    }

    @Override
    public String onQueryCsMsg() {
        return null;
    }

    @Override
    public String onGetGroupUnread(String groupId) {
        // Null is returned for every group id, including null or an unknown id, since the argument
        // is never read.
        return null;
    }

    @Override
    public void onCheckFace(JsonObject jsonObject) {
    }

    @Override
    public void onReviewClass(JsonObject jsonObject) {
    }

    @Override
    public void onVerifyExercise(JsonObject jsonObject) {
    }

    @Override
    public void onExerciseReview(JsonObject jsonObject) {
    }

    @Override
    public void onEnterClass(JsonObject jsonObject) {
    }

    @Override
    public void onDetectDevice() {
    }

    @Override
    public void onUploadLog(AbsFragment fragment) {
    }

    @Override
    public void openSettingView() {
    }

    @Override
    public void onModifyWork(Cmd cmd) {
    }

    @Override
    public void onDownloadApp(Cmd cmd) {
    }

    @Override
    public boolean hasDefaultMenu(String name) {
        // False for every name, so a caller sees no default menu under any name until a subclass
        // answers otherwise.
        return false;
    }

    @Override
    public void onOpenPackage(AbsFragment fragment, Cmd cmd) {
    }

    @Override
    public void onPausePackage(AbsFragment fragment, Cmd cmd) {
    }

    @Override
    public void onSetTabRead(JsonObject data) {
    }

    /**
     * The three arguments are ignored; a subclass that opens views overrides this.
     */
    @Override
    public void onOpenView(JsonObject data, String pageKey, String packageName) {
    }
}
