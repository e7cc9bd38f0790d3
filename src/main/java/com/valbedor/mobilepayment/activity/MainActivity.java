package com.valbedor.mobilepayment.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.widget.TextView;

import com.unionpay.UPPayAssistEx;
import com.valbedor.facekey.other.CancelClickListener;
import com.valbedor.facekey.other.DismissClickListener;
import com.valbedor.facekey.other.InitTask;
import com.valbedor.facekey.other.PayModeCallback;
import com.valbedor.facekey.other.PaymentQueryTask;
import com.valbedor.mobilepayment.global.AsyGlobalInfo;
import com.valbedor.mobilepayment.global.CPGlobalInfo;
import com.valbedor.mobilepayment.utils.LogUtils;
import com.valbedor.mobilepayment.utils.Utils;

/**
 * 支付插件入口. The host app starts it with the order in the extras merchantId, orderInfo
 * (Base64), merOrderNo, tranDate, terminalModel, terminalOs and terminalPhysicalNo, and the pay
 * server's URL as the setting httpURL. It checks the plug-in with the pay server (InitTask), which
 * places the order (OrderTask); the order's tn comes back here as a Handler message and goes to
 * the UnionPay control; when the control returns, the result is asked for (PaymentQueryTask).
 */
public class MainActivity extends Activity {
	public static final String DEFAULT_URL = "https://pay.school.example";
	/** The UnionPay control's mode: "00" the live system. */
	private static final String PAY_MODE = "00";

	public static TextView statusText;

	/** OrderTask's message: obj the tn, what the pay mode (0 UnionPay, else the phone pay's type). */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			String tn = (String) msg.obj;
			statusText.setText("正在支付");
			if (msg.what == 0) {
				UPPayAssistEx.startPay(MainActivity.this, null, null, tn, PAY_MODE);
			} else {
				UPPayAssistEx.startSEPay(MainActivity.this, null, null, tn, PAY_MODE,
						String.format("%02d", msg.what));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		statusText = new TextView(this);
		statusText.setGravity(Gravity.CENTER);
		statusText.setText("正在初始化");
		setContentView(statusText);

		Intent intent = getIntent();
		CPGlobalInfo.merchantId = intent.getStringExtra("merchantId");
		CPGlobalInfo.orderInfo = intent.getStringExtra("orderInfo");
		CPGlobalInfo.merOrderNo = intent.getStringExtra("merOrderNo");
		CPGlobalInfo.tranDate = intent.getStringExtra("tranDate");
		CPGlobalInfo.terminalModel = intent.getStringExtra("terminalModel");
		CPGlobalInfo.terminalOs = intent.getStringExtra("terminalOs");
		CPGlobalInfo.terminalPhysicalNo = intent.getStringExtra("terminalPhysicalNo");
		// this payment's config file comes with its init reply
		CPGlobalInfo.configFile = null;
		String url = intent.getStringExtra("httpURL");
		AsyGlobalInfo.httpURL = url != null ? url : DEFAULT_URL;
		Utils.setResultInfo(null);

		UPPayAssistEx.getSEPayInfo(this, new PayModeCallback(this));
		new InitTask(this, handler).execute(new Integer[0]);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogUtils.i("pay_result=" + (data == null ? null : data.getStringExtra("pay_result")));
		statusText.setText("正在获取支付结果");
		new PaymentQueryTask(this).execute(new Integer[0]);
	}

	@Override
	public void onBackPressed() {
		new AlertDialog.Builder(this).setMessage("确定要放弃支付吗？")
				.setPositiveButton("确定", new CancelClickListener(this))
				.setNegativeButton("取消", new DismissClickListener(this)).show();
	}

	/** The pay mode of the phone pay type (seType) the UnionPay control found; "" if none. */
	public static String resolvePayMode(MainActivity activity, String seType) {
		String[][] modes = { { "02", "SXP" }, { "04", "HWP" }, { "21", "ZXP" }, { "25", "XMP" },
				{ "27", "MZP" }, { "30", "LSP" }, { "32", "CZP" }, { "33", "VVP" } };
		for (String[] mode : modes) {
			if (mode[0].equals(seType)) {
				return mode[1];
			}
		}
		return "";
	}
}
