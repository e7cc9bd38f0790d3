/*
 * Dialog button handler that finishes the activity and stores a ResultInfo with the given code,
 * using respDesc unless it is null or empty, in which case defaultDesc is used.
 */
package com.valbedor.facekey.other;

import android.app.Activity;
import android.content.DialogInterface;

import com.valbedor.mobilepayment.global.ResultInfo;
import com.valbedor.mobilepayment.utils.Utils;

/**
 * activity退出
 */
public class ResultClickListener implements DialogInterface.OnClickListener {

    private final Activity activity;
    private final String respCode;
    private final String respDesc;
    private final String defaultDesc;

    public ResultClickListener(Activity activity, String respCode, String respDesc, String defaultDesc) {
        this.activity = activity;
        this.respCode = respCode;
        this.respDesc = respDesc;
        this.defaultDesc = defaultDesc;
    }

    public void onClick(DialogInterface dialog, int which) {
        // finish() only schedules the activity to close, so the result below is still stored
        // during this same click.
        activity.finish();

        ResultInfo resultInfo = new ResultInfo();

        resultInfo.setRespCode(this.respCode);
        // Example: respDesc "" with defaultDesc "失败" stores "失败"; a non-empty respDesc is always
        // stored as given.
        resultInfo
                .setRespDesc(this.respDesc != null && !this.respDesc.equals("") ? this.respDesc
                        : this.defaultDesc);

        Utils.setResultInfo(resultInfo);
    }
}
