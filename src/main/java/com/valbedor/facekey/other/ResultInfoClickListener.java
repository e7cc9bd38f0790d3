/*
 * Dialog button handler that stores a ResultInfo with the given code without finishing any
 * activity, so the screen stays open after the click.
 */
package com.valbedor.facekey.other;

import android.content.DialogInterface;

import com.valbedor.mobilepayment.global.ResultInfo;
import com.valbedor.mobilepayment.utils.Utils;

/**
 * 返回到客户端结果
 */
public class ResultInfoClickListener implements DialogInterface.OnClickListener {

    private final String respCode;
    private final String respDesc;
    private final String defaultDesc;

    public ResultInfoClickListener(String respCode, String respDesc, String defaultDesc) {
        this.respCode = respCode;
        this.respDesc = respDesc;
        this.defaultDesc = defaultDesc;
    }

    public void onClick(DialogInterface dialog, int which) {
        ResultInfo resultInfo = new ResultInfo();
        resultInfo.setRespCode(this.respCode);
        // respDesc wins unless it is null or empty: null with defaultDesc "失败" stores "失败", and a
        // null defaultDesc is stored as null.
        resultInfo.setRespDesc((this.respDesc != null && !this.respDesc.equals("") ? this.respDesc
                : this.defaultDesc));
        Utils.setResultInfo(resultInfo);
    }
}
