package com.valbedor.mobilepayment.global;

import com.valbedor.facekey.other.HttpPostTask;
import com.valbedor.facekey.other.TaskExecutor;

/**
 * 网络请求的全局状态: the pay server's base URL, the session headers, the running HTTP task and
 * its reply, which the tasks poll from their own threads.
 */
public class AsyGlobalInfo {
	/** The pay server's base URL, without a trailing slash; "/payServer" is appended. */
	public static String httpURL;
	public static String sessionID;
	public static String cookie;

	public static TaskExecutor taskExecutor;
	/** The HTTP task in flight; null once it failed. */
	public static volatile HttpPostTask currentHttpTask;
	/** The reply of the HTTP task, encoded as it came; Utils.decode replaces it with the plain XML. */
	public static volatile String netResult;

	/** The result code and text of the last reply that could not be decoded. */
	public static String respCode;
	public static String respDesc;
}
