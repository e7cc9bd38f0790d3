/*
 * Runs the startup check against the payment server in the background, then picks the next step on
 * the UI thread. The constructor builds an Init.Req XML message from CPGlobalInfo and passes it
 * through Utils.encode. queryInit submits it as an HttpPostTask, polls AsyGlobalInfo for the
 * reply, parses it and keeps the config data in legalData. handleInitResult then reports an error
 * or starts an OrderTask with payType 1.
 */
package com.valbedor.facekey.other;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;

import com.valbedor.mobilepayment.activity.MainActivity;
import com.valbedor.mobilepayment.global.AsyGlobalInfo;
import com.valbedor.mobilepayment.global.CPGlobalInfo;
import com.valbedor.mobilepayment.utils.LogUtils;
import com.valbedor.mobilepayment.utils.Utils;

import java.io.StringReader;

public class InitTask extends AsyncTask<Object, Integer, Object> {

	Activity activity;

	Handler handler;

	String reqXml = "";

	/**
	 * Static, so the config info from the last parsed init reply stays readable after the task
	 * ends.
	 */
	public static NetResponse2.ConfigInfo legalData = null;

	public InitTask(Activity act, Handler handler) {
		this.activity = act;
		this.handler = handler;
		reqXml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
				+ "<CpPay application=\"Init.Req\" version=\""
				+ CPGlobalInfo.Version + "\" " + "pluginVersion=\""
				+ CPGlobalInfo.configVersion + "\" " + "terminalModel=\""
				+ CPGlobalInfo.terminalModel + "\" " + "terminalOs=\""
				+ CPGlobalInfo.terminalOs + "\" " + "terminalPhysicalNo=\""
				+ CPGlobalInfo.terminalPhysicalNo + "\">"
				+ "<configVersion>" + CPGlobalInfo.configVersion
				+ "</configVersion>" + "<merchantId>" + CPGlobalInfo.merchantId
				+ "</merchantId>"
				+ "</CpPay>";
		try {
			LogUtils.i("插件合法性请求内容reqContent=" + reqXml);
			// If encoding throws, reqXml keeps the plain XML and is sent as is.
			reqXml = Utils.encode(reqXml);
			LogUtils.i("插件合法性加密后的请求内容reqContent=[" + reqXml + "]");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected Object doInBackground(Object... params) {
		return queryInit((Integer[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		handleInitResult((NetResponse2.RespStatus) result);
	}

	protected NetResponse2.RespStatus queryInit(Integer... integers) {
		HttpPostTask httpTask = Utils.getHttpTask(AsyGlobalInfo.httpURL
				+ "/payServer", this.reqXml);

		// Each call replaces the shared executor with a new one. currentHttpTask marks the request
		// that postRequest clears on failure.
		AsyGlobalInfo.taskExecutor = new TaskExecutor(this.activity);
		AsyGlobalInfo.currentHttpTask = httpTask;
		AsyGlobalInfo.taskExecutor.submit(httpTask);
		// wait for the HTTP task to deliver a result or give up
		int i = 0;
		// Each pass sleeps 300 ms, and passes with i from 0 to 200 sleep, so the wait ends after
		// about 201 × 300 ms ≈ 60 s. It ends at once if currentHttpTask is cleared.
		while (AsyGlobalInfo.netResult == null) {
			if (AsyGlobalInfo.currentHttpTask == null) {
				AsyGlobalInfo.currentHttpTask = null;

				return null;
			}
			if (i > 200)
				break;
			i++;
			try {
				Thread.sleep(300L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (AsyGlobalInfo.netResult == null) {
			return null;
		}
		LogUtils.i("CPGlobalInfo.netResult=["
				+ AsyGlobalInfo.netResult + "]");
		if (AsyGlobalInfo.netResult.equals("")) {
			LogUtils.i("is kong");
		}
		if (AsyGlobalInfo.netResult != null) {
			LogUtils.i("插件合法性验证返回结果netResult=["
					+ AsyGlobalInfo.netResult + "]");
			// A decode failure returns a fresh RespStatus instead of null, so handleInitResult
			// does not take the null (timeout) branch.
			if (!Utils.decode(AsyGlobalInfo.netResult))
			{
				AsyGlobalInfo.netResult = null;
				return new NetResponse2().new RespStatus();
			}
		}

		LogUtils.i("解析后=[" + AsyGlobalInfo.netResult + "]");
		ResponseParser localResponseParser = new ResponseParser();
		try {
			localResponseParser.setState(1);
			localResponseParser.parse(new StringReader(
					AsyGlobalInfo.netResult));
		} catch (Exception localException2) {
			// Parse errors are only logged, so legalData and the status come from whatever the
			// parser holds afterwards.
			localException2.printStackTrace();
		}
		legalData = localResponseParser.getConfigInfo();
		LogUtils.i("pluginLegalData json =["
				+ com.alibaba.fastjson.JSON.toJSONString(legalData) + "]");

		return localResponseParser.getStatus();
	}

	protected void handleInitResult(NetResponse2.RespStatus status) {
		// Cleared so the next task's poll loop waits for a fresh reply.
		AsyGlobalInfo.netResult = null;

		Activity localActivity;
		// Null means no reply within the poll limit or a failed request, and is reported as 9801.
		if (status == null) {
			if (this.activity.isFinishing())
				return;
			localActivity = this.activity;
			Utils.returnResultInfo(localActivity, "9801", "网络连接超时", "");
		} else if ((status.getRespCode() == null)
				|| (status.getRespCode().equals(""))) {
			String str2 = AsyGlobalInfo.respCode;
			// With no code in the status, AsyGlobalInfo.respCode is shown if set; otherwise 9803
			// is reported.
			if ((str2 == null) || (str2.equals(""))) {
				if (this.activity.isFinishing())
					return;
				localActivity = this.activity;
				Utils.returnResultInfo(localActivity, "9803", "初始化报文解析失败", "");
			} else {
				if (this.activity.isFinishing())
					return;
				localActivity = this.activity;
				Utils.returnResultInfo(localActivity, AsyGlobalInfo.respCode,
						AsyGlobalInfo.respDesc, "");
			}
		} else {

			if (status.getRespCode().equals("0000")) {
				// With no local config file, ordering starts straight away and skips the hash
				// check.
				if ((CPGlobalInfo.configFile == null)
						|| (CPGlobalInfo.configFile.equals(""))) {
					MainActivity.statusText.setText("正在验证订单");
					OrderTask orderTask = new OrderTask(this.activity, handler,
							1);
					orderTask.execute(new Integer[0]);
					return;
				}

				// the config file is accepted only if its hash matches the server's
				String localConfig = Utils.getMD5(legalData
						.getConfigFile().trim() + CPGlobalInfo.terminalPhysicalNo);
				// The hash input is the trimmed server config text followed by terminalPhysicalNo,
				// and the expected hash is trimmed too.
				boolean bool = localConfig.equals(legalData
						.getConfigFileHash().trim());

				LogUtils.i("flag=[" + bool + "]");
				// On a match, Utils.updateConfigFile receives the local CPGlobalInfo.configFile
				// before ordering; otherwise 9810 is reported.
				if (bool) {
					Utils.updateConfigFile(this.activity,
							CPGlobalInfo.configFile);
					MainActivity.statusText.setText("正在验证订单");
					OrderTask orderTask = new OrderTask(this.activity, handler,
							1);
					orderTask.execute(new Integer[0]);

				} else {
					localActivity = this.activity;
					Utils.returnResultInfo(localActivity, "9810", "配置文件验证失败", "");
				}

			} else {
				// Any other server code is shown with the server's description appended.
				localActivity = this.activity;
				Utils.returnResultInfo(localActivity, status.getRespCode(),
						"初始化失败，" + status.getRespDesc(), "");
			}
		}
	}

}
