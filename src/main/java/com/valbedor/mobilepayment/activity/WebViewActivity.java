/*
 * Loads the pay server's payPage in a WebView, adding tn, tranType and payMode from the launching
 * intent as query parameters to AsyGlobalInfo.httpURL. When the page navigates to a URL starting
 * with httpURL plus /payResult, the navigation is stopped and PaymentQueryTask fetches the result.
 * Back asks before giving up the payment: 确定 goes to CancelClickListener and 取消 to
 * WebViewDismissListener.
 */
package com.valbedor.mobilepayment.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valbedor.facekey.other.CancelClickListener;
import com.valbedor.facekey.other.PaymentQueryTask;
import com.valbedor.facekey.other.WebViewDismissListener;
import com.valbedor.mobilepayment.global.AsyGlobalInfo;

/**
 * 网页支付: the pay server's payment page for the extras tn, tranType and payMode; when the page
 * goes back to the plug-in (/payResult), the result is asked for.
 */
public class WebViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Precondition: AsyGlobalInfo.httpURL is already set, as MainActivity sets it;
				// URLs that do not start with base + /payResult load normally.
				if (url.startsWith(AsyGlobalInfo.httpURL + "/payResult")) {
					new PaymentQueryTask(WebViewActivity.this).execute(new Integer[0]);
					// Returning true keeps the WebView from loading the result URL.
					return true;
				}
				return false;
			}
		});
		setContentView(webView);
		// The extras are appended as they are; a missing extra turns into the text null.
		webView.loadUrl(AsyGlobalInfo.httpURL + "/payPage?tn=" + intent.getStringExtra("tn")
				+ "&tranType=" + intent.getStringExtra("tranType")
				+ "&payMode=" + intent.getStringExtra("payMode"));
	}

	@Override
	public void onBackPressed() {
		new AlertDialog.Builder(this).setMessage("确定要放弃支付吗？")
				.setPositiveButton("确定", new CancelClickListener(this))
				.setNegativeButton("取消", new WebViewDismissListener(this)).show();
	}
}
