// Stand-in for the WeChat pay SDK's response base class, which is not available here.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
	/** 0 is success; anything else is an error or a cancel */
	public int errCode;

	/** command type; 5 is a pay response */
	public abstract int getType();
}
