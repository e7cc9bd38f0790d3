/*
 * Dialog button handler that records result code 9802 with the description 中途退出 through
 * Utils.setResultInfo, then finishes the activity it was built with, whichever button was pressed.
 */
package com.valbedor.facekey.other;

import android.app.Activity;
import android.content.DialogInterface;

import com.valbedor.mobilepayment.global.ResultInfo;
import com.valbedor.mobilepayment.utils.Utils;

/**
 * 退出
 */
public class CancelClickListener implements DialogInterface.OnClickListener {

    private final Activity activity;

    public CancelClickListener(Activity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        ResultInfo resultInfo = new ResultInfo();
        resultInfo.setRespCode("9802");
        resultInfo.setRespDesc("中途退出");// 9802 中途退出
        // The result is stored before finish() is called, so it is already set by the time the
        // activity starts closing.
        Utils.setResultInfo(resultInfo);

        activity.finish();
    }
}
