package com.valbedor.mobilepayment.global;

/**
 * 支付结果: the code and text handed back to the host app; the order info of a paid order is
 * kept beside the last result.
 */
public class ResultInfo {
	private static String orderInfo = "";

	private String respCode;
	private String respDesc;

	public static String getOrderInfo() {
		return orderInfo;
	}

	public static void setOrderInfo(String info) {
		orderInfo = info;
	}

	public String getRespCode() {
		return respCode;
	}

	public void setRespCode(String respCode) {
		this.respCode = respCode;
	}

	public String getRespDesc() {
		return respDesc;
	}

	public void setRespDesc(String respDesc) {
		this.respDesc = respDesc;
	}
}
