/*
 * Queries the server for the result of a payment and reports it through Utils.returnResultInfo.
 * The constructor builds an MPQuery.Req XML body from CPGlobalInfo values and encodes it;
 * onPreExecute shows a progress dialog; doInBackground runs requestQuery, which submits an HTTP
 * post and polls the shared AsyGlobalInfo.netResult until a response arrives, then decodes it and
 * parses it with ResponseParser in state 6. onPostExecute hands the resulting RespStatus (or null)
 * to handleResult, which dismisses the dialog, clears netResult and maps the outcome to a result
 * code. AsyGlobalInfo's static fields are the channel between the HTTP task and this class.
 */
package com.valbedor.facekey.other;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Base64;

import com.valbedor.mobilepayment.global.AsyGlobalInfo;
import com.valbedor.mobilepayment.global.CPGlobalInfo;
import com.valbedor.mobilepayment.utils.LogUtils;
import com.valbedor.mobilepayment.utils.Utils;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;

/**
 * 支付结果查询
 */
public class PaymentQueryTask extends AsyncTask {
	Activity activity;
	ProgressDialog progressDialog;
	String reqContent;
	String orderInfo;
	
	public PaymentQueryTask(Activity activity) {
		this.activity = activity;
		progressDialog = new ProgressDialog(activity);
		String headURL = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";
		// The CPGlobalInfo values are read once, here, so they must hold the current merchant,
		// date and order number before the task is constructed.
		reqContent = headURL + "<CpPay application=\"MPQuery.Req\" version=\"1.0.0\" pluginVersion=\"" + CPGlobalInfo.configVersion + "\" terminalModel=\""
				+ CPGlobalInfo.terminalModel + "\" terminalOs=\"" + CPGlobalInfo.terminalOs + "\" pluginSerialNo=\"" + CPGlobalInfo.pluginSerialNo
				+ "\" terminalPhysicalNo=\"" + CPGlobalInfo.terminalPhysicalNo + "\">"
				+ "<merId>" + CPGlobalInfo.merchantId + "</merId>"
				+ "<merDate>" + CPGlobalInfo.tranDate + "</merDate>"
				+ "<merOrderNo>" + CPGlobalInfo.merOrderNo + "</merOrderNo>" + "</CpPay>";
		
		try{
			LogUtils.i("MUPSign请求内容reqContent=[" + reqContent + "]");
			// Utils.encode output has its newlines stripped before sending; if encoding throws,
			// the stack trace is printed and reqContent keeps the value it had at that point.
			reqContent = Utils.encode(reqContent);
			reqContent = reqContent.replaceAll("\\n","");
			LogUtils.i("MUPSign加密后的请求内容reqContent=[" + reqContent + "]");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		 progressDialog.setMessage("正在获取支付结果");
		 // The dialog cannot be closed by touching outside it; handleResult dismisses it when the
		 // query ends.
		 progressDialog.setCanceledOnTouchOutside(false);
		 progressDialog.show();
	}
	
	
	/**
	 * 支付结果查询
	 */
	protected NetResponse2.RespStatus requestQuery(Integer... params) {
		String url = AsyGlobalInfo.httpURL + "/payServer";
		HttpPostTask httpTask = Utils.getHttpTask(url, reqContent);
		// A new executor replaces any one already stored in AsyGlobalInfo, and the submitted task
		// is recorded as currentHttpTask, which the poll loop below watches.
		AsyGlobalInfo.taskExecutor = new TaskExecutor(activity);
		AsyGlobalInfo.currentHttpTask = httpTask;
		AsyGlobalInfo.taskExecutor.submit(httpTask);
		
		// Waits while netResult is null: each pass sleeps 600 ms, and the loop breaks once t
		// exceeds 300, i.e. after 301 sleeps, about 180.6 seconds. If currentHttpTask becomes null
		// meanwhile, the query ends at once with null.
		int t = 0;
        while (AsyGlobalInfo.netResult == null ) {
        	if(AsyGlobalInfo.currentHttpTask!=null) {
	        	if(t>300) {
	        		break;
	        	}
	        	t++;
	        	try {
					Thread.sleep(600);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
        	}else {
        		AsyGlobalInfo.currentHttpTask = null;
        		return null;
        	}
        }
        
        // A timeout leaves netResult null; returning null makes handleResult report 9801.
        if(AsyGlobalInfo.netResult == null) {
        	return null;
        }
        
		if (AsyGlobalInfo.netResult != null) {
			LogUtils.i("MUPSign返回结果netResult=["+ AsyGlobalInfo.netResult + "]");
			// When Utils.decode returns false, netResult is cleared and an empty RespStatus is
			// returned; its null code sends handleResult to the AsyGlobalInfo.respCode fallback.
			boolean respFlag = Utils.decode(AsyGlobalInfo.netResult);
			if (!respFlag) {
				AsyGlobalInfo.netResult = null;
				LogUtils.i("AsyGlobalInfo.respDesc = [" + AsyGlobalInfo.respDesc + "]");
				NetResponse2.RespStatus respStatus = new NetResponse2().new RespStatus();
				return respStatus;
			}
		}

		// netResult is read again after decode, so the parser works on whatever decode left in it.
		LogUtils.i("解析后=[" + AsyGlobalInfo.netResult + "]");

		ResponseParser parser = new ResponseParser();
		try {
			// State 6 makes the parser capture the orderInfo tag as well as the respCode and
			// respDesc tags that every state reads.
			parser.setState(6);
			parser.parse(new StringReader(AsyGlobalInfo.netResult));
			orderInfo = parser.getOrderInfo();
			// A parse exception falls through to return null, which handleResult reports the same
			// way as a timeout.
			return parser.getStatus();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	protected void handleResult(NetResponse2.RespStatus result) {
		// Clearing the shared response here means the next query's poll loop waits for a fresh
		// reply instead of seeing this one.
		AsyGlobalInfo.netResult = null;//置空
		progressDialog.dismiss();
		// A null result means timeout, a lost HTTP task or a parse failure; it is reported as 9801
		// unless the activity is already finishing.
		if (result == null) {
				if(activity.isFinishing()) {
					return;
				}
				Utils.returnResultInfo(activity, "9801", "网络链接超时", "");
		} else {
			//商户验签
			if(result.getRespCode()!=null&&!result.getRespCode().equals("")
					&&result.getRespCode().equals("0000")) {
				
				progressDialog.dismiss();//关闭
				LogUtils.i("orderInfo_resp=[" + orderInfo + "]");
				try {
					// orderInfo arrives Base64-encoded; the decoded bytes become a String in the
					// platform default charset, and that string is returned with the success
					// result.
					orderInfo = new String(Base64.decode(orderInfo.toString().getBytes("utf-8"), Base64.DEFAULT));
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
					Utils.returnResultInfo(activity, "9806", "状态未知，请到后台查询！", orderInfo);
				}
				LogUtils.i("Base64解码后orderInfo_resp=[" + orderInfo + "]");
				if(activity.isFinishing()) {
					return;
				}
				// Code "0000" is the only path that reports success and passes orderInfo back.
				Utils.returnResultInfo(activity, "0000", "支付成功！", orderInfo);
				return;
			}else {
				// A non-empty code other than "0000" is passed on as is, with "商户签名失败，" prefixed
				// to the server's description.
				if(result.getRespCode()!=null&&!result.getRespCode().equals("")){
					Utils.returnResultInfo(activity, result.getRespCode(), "商户签名失败，" + result.getRespDesc(), "");
				} else {
					// An empty code, as from the failed-decode path, falls back to
					// AsyGlobalInfo.respCode and respDesc; if that code is empty too, 9806 (state
					// unknown) is reported.
					if (AsyGlobalInfo.respCode != null && !AsyGlobalInfo.respCode.equals("")) {
						if(activity.isFinishing()) {
							return;
						}
						
						Utils.returnResultInfo(activity, AsyGlobalInfo.respCode, AsyGlobalInfo.respDesc, "");
					} else {
						if(activity.isFinishing()) {
							return;
						}
						
						Utils.returnResultInfo(activity, "9806", "状态未知，请到后台查询！", "");
					}
				}
				return;
			}
			
		}
	}

	@Override
	protected Object doInBackground(Object... arg0) {
		// Runs requestQuery on the background thread; its RespStatus, or null, is what
		// onPostExecute receives.
		return requestQuery((Integer[]) arg0);
	}


	@Override
	protected void onPostExecute(Object result) {
		// Runs on the UI thread, so handleResult can dismiss the dialog and report the result
		// directly.
		handleResult((NetResponse2.RespStatus) result);
	}
}
