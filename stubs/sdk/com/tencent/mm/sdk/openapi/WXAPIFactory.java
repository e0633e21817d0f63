// Stand-in for the WeChat pay SDK's factory, which is not available here. It is a billing
// stand-in: handleIntent ignores the intent and always hands the handler a pay response
// (type 5) with errCode payErrCode, which is -2 (cancelled, unpaid). Only a test's own code
// may set payErrCode to 0; no intent extra or app setting changes it.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class WXAPIFactory {
	/** errCode of the pay response that handleIntent hands out; -2 = unpaid */
	public static int payErrCode = -2;

	/**
	 * Context and appId are ignored here, whereas the WeChat SDK uses the app id to register the
	 * app.
	 */
	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				BaseResp resp = new BaseResp() {
					@Override
					public int getType() {
						return 5;
					}
				};
				resp.errCode = payErrCode;
				handler.onResp(resp);
				return true;
			}
		};
	}
}
