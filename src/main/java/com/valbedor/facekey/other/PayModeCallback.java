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
	public void onResult(String version, String payMode, int method, Bundle bundle) {
		CPGlobalInfo.hadPayMode = MainActivity.resolvePayMode(this.activity, payMode);
	}

	@Override
	public void onError(String version, String payMode, String errCode, String errDesc) {
		CPGlobalInfo.hadPayMode = "";
	}

}
