/*
 * Dialog button handler that closes the dialog whose button was pressed; the MainActivity it is
 * built with is only stored.
 */
package com.valbedor.facekey.other;

import android.content.DialogInterface;

import com.valbedor.mobilepayment.activity.MainActivity;

public class DismissClickListener  implements DialogInterface.OnClickListener {
	final MainActivity activity;
	public DismissClickListener(MainActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		 dialog.dismiss();
	}

}
