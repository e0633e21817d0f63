/*
 * Drives the WeChat pay result screen, WXPayEntryActivity, through two statics it reads: the pay
 * code and the trade number. ApiServer.lastTradeNo shows whether an order query arrived and with
 * which number. ApiServer's order query always answers NOTPAY, so every run here ends in 支付失败. The
 * statics are shared by all tests, so unpaid() puts them back after each one.
 */
package com.selmedor.lingtong;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.priratix.lingtong.R;
import com.selmedor.lingtong.stub.ApiServer;
import com.selmedor.lingtong.util.Constants;
import com.selmedor.lingtong.util.HttpUtils;
import com.selmedor.lingtong.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class PayTest extends AppTest {
	/**
	 * Static state outlives a test, so it is reset here; otherwise the next test would start with
	 * a success code and an old trade number.
	 */
	@After
	public void unpaid() {
		WXAPIFactory.payErrCode = -2;
		Constants.out_trade_no = "";
	}

	/** WeChat's intent to the pay result screen. */
	static Intent wx() {
		return new Intent().setClassName(RuntimeEnvironment.getApplication(), "com.selmedor.lingtong.wxapi.WXPayEntryActivity");
	}

	/** Waits for the result text, which must be 支付失败. */
	static void failed(WXPayEntryActivity a) {
		TextView r = a.findViewById(R.id.result);
		// The screen fills the result later, after its own checks or query, so the text is empty
		// until then.
		waitFor(() -> r.getText().length() > 0);
		assertEquals("支付失败", r.getText().toString());
	}

	static WXPayEntryActivity paid(String no) {
		WXAPIFactory.payErrCode = 0;
		Constants.out_trade_no = no;
		WXPayEntryActivity a = launch(wx());
		// Even with pay code 0 this shows failure, because ApiServer answers the order query with
		// NOTPAY.
		failed(a);
		return a;
	}

	@Test
	public void unpaidResultFailsWithoutQuery() throws Exception {
		failed(launch(wx()));
		// Gives a query, had one been sent, time to reach the server before the null check.
		Thread.sleep(300);
		assertNull(ApiServer.lastTradeNo);
	}

	@Test
	public void paidResultIsQueriedAndUnpaidOrUnansweredFails() {
		paid("T1");
		assertEquals("T1", ApiServer.lastTradeNo);
		AsyncHttpClient c = HttpUtils.getClient(), none = new AsyncHttpClient();
		none.setProxy("127.0.0.1", 9); // 无人监听：查询得不到回答
		// No retries, so the single failed attempt decides the result that paid waits for.
		none.setMaxRetriesAndTimeout(0, 0);
		HttpUtils.setClient(none);
		try {
			paid("T2");
		} finally {
			HttpUtils.setClient(c);
		}
		// Still T1: the T2 query never reached the server, yet the screen showed failure.
		assertEquals("T1", ApiServer.lastTradeNo);
	}

	@Test
	public void titleBackAndNewIntent() {
		ActivityController<WXPayEntryActivity> c = Robolectric.buildActivity(WXPayEntryActivity.class, wx()).setup();
		WXPayEntryActivity a = c.get();
		failed(a);
		assertEquals("支付结果", ((TextView) a.findViewById(R.id.tittle)).getText().toString());
		WXAPIFactory.payErrCode = 0;
		Constants.out_trade_no = "T3";
		c.newIntent(wx());
		// The new intent makes the open screen query again, this time with T3.
		waitFor(() -> "T3".equals(ApiServer.lastTradeNo));
		a.findViewById(R.id.back).performClick();
		assertTrue(a.isFinishing());
	}
}
