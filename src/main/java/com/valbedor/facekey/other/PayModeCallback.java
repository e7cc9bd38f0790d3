/*
 * Receives the result of a UnionPay secure-element pay info query and records it in
 * CPGlobalInfo.hadPayMode. On success it stores the mode that MainActivity.resolvePayMode derives
 * from seType; on error it stores an empty string.
 */
package com.valbedor.facekey.other;

import android.os.Bundle;

import com.valbedor.mobilepayment.activity.MainActivity;
import com.valbedor.mobilepayment.global.CPGlobalInfo;
import com.unionpay.UPQuerySEPayInfoCallback;

public class PayModeCallback implements UPQuerySEPayInfoCallback {
	final MainActivity activity;
	public PayModeCallback(MainActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onResult(String seName, String seType, int cardNumbers, Bundle reserved) {
		CPGlobalInfo.hadPayMode = MainActivity.resolvePayMode(this.activity, seType);
	}

	@Override
	public void onError(String seName, String seType, String errCode, String errDesc) {
		CPGlobalInfo.hadPayMode = "";
	}

}
