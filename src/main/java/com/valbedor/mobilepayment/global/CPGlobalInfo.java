package com.valbedor.mobilepayment.global;

/**
 * 支付插件的全局参数: the order and terminal the host app gave, and what the pay server
 * answered (plug-in serial number, config file, tn).
 */
public class CPGlobalInfo {
	public static String Version = "1.0.0";
	public static String configVersion = "1";

	public static String terminalModel;
	public static String terminalOs;
	public static String terminalPhysicalNo;

	public static String merchantId;
	public static String orderInfo;
	public static String merOrderNo;
	public static String tranDate;
	public static String payMode;
	public static String tranType;

	public static String pluginSerialNo;
	public static String configFile;
	public static String configFileHash;
	public static String TN;
	/** The phone pay the UnionPay control found on the device, "" if none. */
	public static String hadPayMode;
}
