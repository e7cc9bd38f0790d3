/*
 * Places the order with the payment server and sends the user on to a payment channel. The
 * constructor builds an MPOrder.Req XML message from CPGlobalInfo and encodes it, and onPreExecute
 * shows a progress dialog. queryOrder posts the message as an HttpPostTask, polls AsyGlobalInfo
 * for the reply and parses it into tradeResult. handleOrderResult then turns the status into a
 * handler message, a WebViewActivity launch or an error report.
 */
package com.valbedor.facekey.other;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.valbedor.mobilepayment.activity.WebViewActivity;
import com.valbedor.mobilepayment.global.AsyGlobalInfo;
import com.valbedor.mobilepayment.global.CPGlobalInfo;
import com.valbedor.mobilepayment.utils.LogUtils;
import com.valbedor.mobilepayment.utils.Utils;

import java.io.StringReader;

public class OrderTask extends AsyncTask<Object, Integer, Object> {

	Handler handler;

	String reqContent = "";

	Activity activity;

	ProgressDialog progressDialog;
	private int payType;

	/**
	 * Static holder for the pay info parsed from the last order reply; handleOrderResult reads it
	 * after the background step.
	 */
	public static NetResponse2.PayInfo tradeResult = null;

	public OrderTask(Activity activity, Handler handler, int payType) {
		this.activity = activity;
		this.handler = handler;
		this.payType = payType;
		progressDialog = new ProgressDialog(this.activity);
		// payType 0 adds a payMode element from CPGlobalInfo and any other value leaves it out.
		// Both forms send payType as signFlag.
		if (payType == 0) {
			reqContent = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
					+ "<CpPay application=\"MPOrder.Req\" version=\"20161209\" " + "pluginVersion=\""
					+ CPGlobalInfo.configVersion + "\" " + "terminalModel=\""
					+ CPGlobalInfo.terminalModel + "\" " + "terminalOs=\""
					+ CPGlobalInfo.terminalOs + "\" " + "pluginSerialNo=\""
					+ CPGlobalInfo.pluginSerialNo + "\" "
					+ "terminalPhysicalNo=\""
					+ CPGlobalInfo.terminalPhysicalNo + "\">"
					+ "<osVersion>" + "20161209" + "</osVersion>"
					+ "<orderInfo>" + CPGlobalInfo.orderInfo + "</orderInfo>"
					+ "<payMode>" + CPGlobalInfo.payMode + "</payMode>"
					+ "<signFlag>" + payType + "</signFlag>"
					+ "</CpPay>";
		} else {
			reqContent = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
					+ "<CpPay application=\"MPOrder.Req\" version=\"20161209\" " + "pluginVersion=\""
					+ CPGlobalInfo.configVersion + "\" " + "terminalModel=\""
					+ CPGlobalInfo.terminalModel + "\" " + "terminalOs=\""
					+ CPGlobalInfo.terminalOs + "\" " + "pluginSerialNo=\""
					+ CPGlobalInfo.pluginSerialNo + "\" "
					+ "terminalPhysicalNo=\""
					+ CPGlobalInfo.terminalPhysicalNo + "\">"
					+ "<osVersion>" + "20161209" + "</osVersion>"
					+ "<orderInfo>" + CPGlobalInfo.orderInfo + "</orderInfo>"
					+ "<signFlag>" + payType + "</signFlag>"
					+ "</CpPay>";
		}
		try {
			LogUtils.i("MPorder请求内容reqContent=[" + reqContent + "]");
			// Newlines are stripped from the encoded text. If encoding throws, the plain XML is
			// sent instead.
			reqContent = Utils.encode(reqContent).replaceAll("\\n", "");
			LogUtils.i("MPorder加密后的请求内容reqContent=[" + reqContent + "]");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected Object doInBackground(Object... params) {
		return queryOrder((Integer[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		handleOrderResult((NetResponse2.RespStatus) result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog.setMessage("正在下单");
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}

	protected NetResponse2.RespStatus queryOrder(Integer... integers) {
		HttpPostTask httpTask = Utils.getHttpTask(AsyGlobalInfo.httpURL
				+ "/payServer", reqContent);
		AsyGlobalInfo.taskExecutor = new TaskExecutor(this.activity);
		AsyGlobalInfo.currentHttpTask = httpTask;
		AsyGlobalInfo.taskExecutor.submit(httpTask);
		// wait for the HTTP task to deliver a result or give up
		int i = 0;
		// Polls every 300 ms, and passes with i from 0 to 300 sleep, so the wait ends after about
		// 301 × 300 ms ≈ 90 s. It ends at once when postRequest clears currentHttpTask.
		while (AsyGlobalInfo.netResult == null) {
			if (AsyGlobalInfo.currentHttpTask == null) {
				AsyGlobalInfo.currentHttpTask = null;
				return null;
			}
			if (i > 300)
				break;
			i++;
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (AsyGlobalInfo.netResult == null) {
			return null;
		}
		if (AsyGlobalInfo.netResult != null) {
			LogUtils.i("MUPorder返回结果netResult=[" + AsyGlobalInfo.netResult
					+ "]");
			// A decode failure returns a fresh RespStatus instead of null, so handleOrderResult
			// does not report it as a timeout.
			if (!Utils.decode(AsyGlobalInfo.netResult)) {
				AsyGlobalInfo.netResult = null;
				LogUtils.i("AsyGlobalInfo.respDesc = [" + AsyGlobalInfo.respDesc
						+ "]");
				return new NetResponse2().new RespStatus();
			}

		}
		LogUtils.i("解析后=[" + AsyGlobalInfo.netResult + "]");
		ResponseParser localResponseParser = new ResponseParser();
		try {
			localResponseParser.setState(2);
			localResponseParser.parse(new StringReader(
					AsyGlobalInfo.netResult));
			tradeResult = localResponseParser.getPayInfo();
		} catch (Exception e) {
			e.printStackTrace();
			// A parse failure returns null and is reported like a timeout, as 9801.
			return null;
		}
		return localResponseParser.getStatus();
	}

	protected void handleOrderResult(NetResponse2.RespStatus result) {
		// Cleared so the next poll loop waits for a new reply. The progress dialog is closed
		// before any outcome is shown.
		AsyGlobalInfo.netResult = null;
		progressDialog.dismiss();
		if (result == null) {
			if (this.activity.isFinishing()) {
				return;
			}
			Utils.returnResultInfo(this.activity, "9801",
					"网络链接超时", "");
		} else if ((result.getRespCode() == null)
				|| (result.getRespCode().equals(""))) {
			// With no code in the status, AsyGlobalInfo.respCode is shown if set; otherwise 9807
			// is reported.
			String code = AsyGlobalInfo.respCode;
			if ((code == null) || code.equals("")) {
				if (this.activity.isFinishing()) {
					return;
				}
				Utils.returnResultInfo(this.activity, "9807",
						"下单失败", "");
			} else {
				if (this.activity.isFinishing()) {
					return;
				}

				Utils.returnResultInfo(this.activity,
						AsyGlobalInfo.respCode,
						AsyGlobalInfo.respDesc, "");
			}
		} else if (result.getRespCode().equals("0000")) {
			String payMode = tradeResult.getPayMode();
			String tradeNum = tradeResult.getTn();
			Intent intent = null;
			String tranType = tradeResult.getTranType();
			String tempStrings = "tn=" + tradeNum + ",payMode="+payMode;
			LogUtils.i("tn=" + tradeNum + ",payMode="+payMode);
			// message.obj carries the trade number to the handler for every channel.
			Message message = this.handler.obtainMessage();
			message.obj = tradeNum;
			// Only payType 1 uses payMode and tranType from the server reply; other values take
			// both from CPGlobalInfo.
			if (payType!=1) {
				payMode = CPGlobalInfo.payMode;
				tranType = CPGlobalInfo.tranType;
			}
			if (!Utils.isEmpty(tranType)) {
				// Only tranType 0005 with a non-empty payMode goes to the handler. Every other
				// combination opens WebViewActivity with tn, tranType and payMode and finishes
				// this activity.
				if ("0005".equals(tranType)) {
					if (!Utils.isEmpty(payMode)) {
						// the handler picks the payment channel by message code
						if ("MUP".equals(payMode))
							message.what = 0;
						else if ("SXP".equals(payMode))
							message.what = 2;
						else if ("HWP".equals(payMode))
							message.what = 4;
						else if ("ZXP".equals(payMode))
							message.what = 21;
						else if ("XMP".equals(payMode))
							message.what = 25;
						else if ("MZP".equals(payMode))
							message.what = 27;
						else if ("LSP".equals(payMode))
							message.what = 30;
						else if ("CZP".equals(payMode))
							message.what = 32;
						else if ("VVP".equals(payMode))
							message.what = 33;
						else {
							// An unlisted payMode is still sent, with what left as obtainMessage
							// set it: 0, the same code as MUP.
							this.handler.sendMessage(message);
							return;
						}
						this.handler.sendMessage(message);
						return;
					}
					intent = new Intent(this.activity, WebViewActivity.class);
				} else {
					intent = new Intent(this.activity, WebViewActivity.class);
				}
			}
			else{
				intent = new Intent(this.activity, WebViewActivity.class);
			}

			intent.putExtra("tn", tradeNum);
			intent.putExtra("tranType", tranType);
			intent.putExtra("payMode", payMode);
			this.activity.startActivity(intent);
			this.activity.finish();
		} else if (result.getRespCode().equals("2000")) {

			// Code 2000 opens WebViewActivity with empty tranType and payMode and no tn extra.
			Intent intent = new Intent(this.activity, WebViewActivity.class);
			intent.putExtra("tranType", "");
			intent.putExtra("payMode", "");
			this.activity.startActivity(intent);
			this.activity.finish();
		} else {
			// Any other code is reported with the server's description appended.
			Utils.returnResultInfo(this.activity, result
					.getRespCode(), "订单验证失败，" + result.getRespDesc(), "");
		}
	}
}
