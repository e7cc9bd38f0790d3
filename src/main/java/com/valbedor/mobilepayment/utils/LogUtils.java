/*
 * Writes info-level messages to the Android log under one fixed tag.
 */
package com.valbedor.mobilepayment.utils;

import android.util.Log;

/**
 * 日志
 */
public class LogUtils {
	private static final String TAG = "MobilePayment";

	public static void i(String msg) {
		Log.i(TAG, msg);
	}
}
