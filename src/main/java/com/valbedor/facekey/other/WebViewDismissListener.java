/*
 * Dialog button handler that closes the dialog whose button was pressed; the WebViewActivity
 * passed in is only stored.
 */
package com.valbedor.facekey.other;

import android.content.DialogInterface;

import com.valbedor.mobilepayment.activity.WebViewActivity;

public class WebViewDismissListener implements DialogInterface.OnClickListener {
	final WebViewActivity activity;

	public WebViewDismissListener(WebViewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		 dialog.dismiss();
	}
}
