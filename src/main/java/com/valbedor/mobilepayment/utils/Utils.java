package com.valbedor.mobilepayment.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Base64;

import com.valbedor.facekey.other.AbstractTask;
import com.valbedor.facekey.other.HttpPostTask;
import com.valbedor.facekey.other.ResultClickListener;
import com.valbedor.facekey.other.TaskListener;
import com.valbedor.mobilepayment.global.AsyGlobalInfo;
import com.valbedor.mobilepayment.global.ResultInfo;

import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * 工具类: the wire encoding (Base64 of the UTF-8 XML), the HTTP task, the config file and the
 * result handed back to the host app.
 */
public class Utils {
	private static final String CONFIG_FILE = "payConfig";

	private static ResultInfo resultInfo;

	/** 加密: the request XML as it goes on the wire. */
	public static String encode(String xml) throws Exception {
		return Base64.encodeToString(xml.getBytes("UTF-8"), Base64.DEFAULT);
	}

	/** 解密: puts the plain XML of a reply into AsyGlobalInfo.netResult; false if it cannot. */
	public static boolean decode(String content) {
		try {
			AsyGlobalInfo.netResult = new String(Base64.decode(content, Base64.DEFAULT), "UTF-8");
			AsyGlobalInfo.respCode = null;
			AsyGlobalInfo.respDesc = null;
			return true;
		} catch (Exception e) {
			LogUtils.i("decode failed: " + e);
			AsyGlobalInfo.respCode = "9804";
			AsyGlobalInfo.respDesc = "报文解密失败";
			return false;
		}
	}

	/** An HTTP POST task; when it fails before it can answer, the waiting task stops waiting. */
	public static HttpPostTask getHttpTask(String url, String content) {
		return new HttpPostTask(new TaskListener() {
			@Override
			public void onTaskStart(AbstractTask task) {
				LogUtils.i("HttpTask start");
			}

			@Override
			public void onTaskError(AbstractTask task, boolean runDirect, boolean completed, Throwable e) {
				LogUtils.i("HttpTask error: " + e);
				AsyGlobalInfo.currentHttpTask = null;
			}

			@Override
			public void onTaskComplete(AbstractTask task, Object result) {
				LogUtils.i("HttpTask complete");
			}
		}, url, content);
	}

	/** Shows the result; the user's tap ends the screen and hands the result to the host app. */
	public static void returnResultInfo(Activity activity, String respCode, String respDesc, String orderInfo) {
		LogUtils.i("result " + respCode + " " + respDesc);
		ResultInfo.setOrderInfo(orderInfo);
		new AlertDialog.Builder(activity).setMessage(respDesc).setCancelable(false)
				.setPositiveButton("确定", new ResultClickListener(activity, respCode, respDesc, "未知错误"))
				.show();
	}

	public static String getMD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Keeps the config file the pay server sent in the plug-in's files. */
	public static void updateConfigFile(Activity activity, String configFile) {
		try (OutputStream out = activity.openFileOutput(CONFIG_FILE, Context.MODE_PRIVATE)) {
			out.write(configFile.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean isEmpty(String s) {
		return s == null || s.equals("");
	}

	public static void setResultInfo(ResultInfo info) {
		resultInfo = info;
	}

	public static ResultInfo getResultInfo() {
		return resultInfo;
	}
}
