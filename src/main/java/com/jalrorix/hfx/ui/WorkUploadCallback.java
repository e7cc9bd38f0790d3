package com.jalrorix.hfx.ui;

import com.jalrorix.commonlib.activity.AbsFunctionActivity;
import com.jalrorix.hfx.utils.HFXWorksUtil;

/**
 * How a works screen shows its work's upload: the progress, an error, the login when the user is
 * not logged in, and on success a toast before the screen's own step (then it closes).
 */
public class WorkUploadCallback implements HFXWorksUtil.ZipAndOssCallback {
    private final AbsFunctionActivity activity;
    private final Runnable done;

    public WorkUploadCallback(AbsFunctionActivity activity, Runnable done) {
        this.activity = activity;
        this.done = done;
    }

    @Override
    public void onError(String msg) {
        activity.hideDeterminateProgress();
        activity.showErrorDialog(msg, false);
    }

    @Override
    public void onLoginError() {
        activity.hideDeterminateProgress();
        activity.login();
    }

    @Override
    public void onZipProgress(int current, int total) {
        activity.updateDeterminateProgress("正在打包...", current * 100 / Math.max(1, total));
    }

    @Override
    public void onUploadProgress(String name, long current, long total) {
        activity.updateDeterminateProgress("正在上传...", (int) (current * 100 / Math.max(1, total)));
    }

    @Override
    public void onSuccess() {
        activity.hideDeterminateProgress();
        activity.toast("提交成功");
        done.run();
        activity.finish();
    }
}
