package com.selmedor.lingtong.util;

/**
 * Fields are public, static and not final, so any code can reassign them and every reader sees the
 * new value.
 */
public class Constants {
	/**
	 * app_id 微信
	 */
	public static String APP_ID = "YOUR_APP_ID";
	/**
	 * 商户号 微信
	 */
	public static String PARTNER_ID = "YOUR_PARTNER_ID";
	/**
	 * 预付款ID
	 */
	public static String PREPAY_ID = "";

	/**
	 * 签名
	 */
	public static String SIGN = "";

	/**
	 * 随机字符串
	 */
	public static String NONCE = "";

	/**
	 * 密钥
	 */
	public static String APP_KEY = "YOUR_APP_KEY";

	/**
	 * 订单号
	 */
	public static String out_trade_no = "";

}
