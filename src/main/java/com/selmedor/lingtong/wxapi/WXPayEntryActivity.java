/*
 * Receives WeChat payment results and shows them on a result screen. onCreate and onNewIntent hand
 * the incoming intent to the WeChat API, which calls back onResp. For a successful pay response,
 * the order number in Constants is sent to a server order-query endpoint. The server's JSON answer
 * then decides whether success or failure text is shown.
 */
package com.selmedor.lingtong.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.priratix.lingtong.R;
import com.selmedor.lingtong.util.Constants;
import com.selmedor.lingtong.util.HttpUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.apache.http.Header;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";

    private IWXAPI api;
    private TextView payresult;
    private TextView tipview;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 this.setContentView(R.layout.pay_result);
		 payresult=(TextView)this.findViewById(R.id.result);
		 tipview=(TextView)this.findViewById(R.id.resulttip);
		 //标题
		TextView tittle=(TextView)this.findViewById(R.id.tittle);
		tittle.setText("支付结果");

		//返回
		ImageView back=(ImageView)this.findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
    	api = WXAPIFactory.createWXAPI(this, Constants.APP_ID);
        // handleIntent dispatches the result carried by the launching intent to onReq or onResp on
        // this object.
        api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the latest delivery, since a reused instance
		// receives new results here rather than in onCreate.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Responses of any other type only reach this log line and leave the screen unchanged.
		Log.d(TAG, "onPayFinish, errCode = " + resp.errCode);

		// 5: WeChat pay command type
		if (resp.getType() == 5) {
			// An errCode of 0 from the client is not shown as success on its own; the server query
			// below confirms it first.
			if(resp.errCode==0){
				RequestParams params = new RequestParams();
				params.put("out_trade_no",Constants.out_trade_no);
				  HttpUtils.post(this, "https://payapi.example/Admin/index.php/Api/WxPayOrderQuery", params, new AsyncHttpResponseHandler() {

					    @Override
					    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					    	JSONObject jasonObject = JSON.parseObject(new String(responseBody));
							String code = jasonObject.getString("code");
							// Success needs both code 0000 at the top level and result_code
							// SUCCESS inside data. Any other value shows failure.
							if("0000".equals(code)){//成功
								JSONObject data=jasonObject.getJSONObject("data");
								String result = data.getString("result_code");
								Log.i("DEMO", "result === "+result);
								if("SUCCESS".equals(result)){
									payresult.setText("支付成功");			
									tipview.setText("我们的客服人员会与您联系。客服电话：000-00000000。");			
								}else{
									payresult.setText("支付失败");			
									tipview.setText("");			
								}
							}else{
								payresult.setText("支付失败");			
								tipview.setText("");			
							}
					    }
					    @Override
					    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					    	Log.i("DEMO", "支付失败=="+(responseBody == null ? null : new String(responseBody)));
							payresult.setText("支付失败");			
					    }
					}); 
			}else{
				payresult.setText("支付失败");			
				tipview.setText("");			
			}
		}
	}
}
