/*
 * Exercises login and registration end to end through the activities. Each test registers users
 * directly on ApiServer, then drives screens by typing and clicking, and checks toasts, saved
 * preferences, the JPush alias and which activity starts next. Some steps swap in a client from
 * replying() to force network failures or odd replies. HttpUtils.setClient(client) then puts the
 * real client back before steps that need real answers.
 */
package com.selmedor.lingtong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.priratix.lingtong.R;
import com.selmedor.lingtong.stub.ApiServer;
import com.selmedor.lingtong.util.HttpUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {
	static lingtongApplication app() { return (lingtongApplication) RuntimeEnvironment.getApplication(); }
	/**
	 * The same preference file the app writes its saved login into (named after the package,
	 * private mode).
	 */
	static SharedPreferences prefs() { return app().getSharedPreferences(app().getPackageName(), 0); }
	static void type(Activity a, int id, String s) { ((EditText) a.findViewById(id)).setText(s); }
	static void click(Activity a, int id) { a.findViewById(id).performClick(); }
	/** The class the app starts next, read from the intent without starting it. */
	static String started() {
		// The one-element array lets the lambda hand out the intent; getNextStartedActivity
		// consumes it, so the activity is never built.
		Intent[] i = { null };
		waitFor(() -> (i[0] = shadowOf(app()).getNextStartedActivity()) != null);
		return i[0].getComponent().getClassName();
	}

	@Test
	public void loginWithChannelsThenMainLogsInAtOnce() {
		String id = user("13800000001", "股市");
		assertEquals(MessageActivity.class, login("13800000001", "123456").getClass());
		assertEquals(id, app().getUserData().getId());
		// A successful login saves the phone, password and user id, joined here so one assertion
		// checks all three.
		assertEquals("13800000001|123456|" + id, prefs().getString("uname", "") + "|" + prefs().getString("pass", "") + "|" + prefs().getString("uid", ""));
		assertEquals(id, JPushInterface.alias);
		assertNotNull(JPushInterface.builder);
		// Cleared so the next assertion proves the auto-login set the alias again.
		JPushInterface.alias = null;
		// With saved credentials, the main screen's login button skips the form and opens
		// MessageActivity directly.
		click(startApp(), R.id.login_btn);
		assertEquals(MessageActivity.class, next().getClass());
		assertEquals(id, JPushInterface.alias);
	}

	@Test
	public void loginWithoutChannelsOpensSelectPage() {
		// A user with no channels is sent to SelectPageActivity with a toast instead of the
		// message list.
		user("13800000002");
		click(startApp(), R.id.login_btn);
		Activity l = next();
		type(l, R.id.uname_edit, "13800000002");
		type(l, R.id.password_edit, "123456");
		click(l, R.id.login_btn);
		assertEquals(SelectPageActivity.class.getName(), started());
		assertTrue(ShadowToast.showedToast("请先订阅频道"));
	}

	@Test
	public void mainScreenButtons() {
		Activity m = startApp();
		click(m, R.id.search_btn);
		toast("请先登录");
		click(m, R.id.register_btn);
		assertEquals(RegisterActivity.class, next().getClass());
	}

	@Test
	public void loginErrorsAndSavedLogin() {
		user("13800000003", "股市");
		click(startApp(), R.id.login_btn);
		Activity l = next();
		// Checks run in form order: an empty name is reported before an empty password.
		click(l, R.id.login_btn);
		toast("用户名不能为空");
		type(l, R.id.uname_edit, "13800000003");
		click(l, R.id.login_btn);
		toast("密码不能为空");
		// Saved login is planted first so the wrong-password case can be seen clearing it.
		prefs().edit().putString("uname", "13800000003").putString("pass", "123456").commit();
		type(l, R.id.password_edit, "bad");
		click(l, R.id.login_btn);
		toast("用户名或密码错误");
		assertEquals("", prefs().getString("uname", "-"));
		// Every post now fails as an unreachable server; a network error must keep the saved login
		// (checked below).
		replying();
		prefs().edit().putString("uname", "13800000003").putString("pass", "123456").commit();
		// Launching LoginActivity with saved credentials logs in without any tap.
		launch(new Intent(app(), LoginActivity.class));
		toast("网络错误");
		assertEquals("13800000003", prefs().getString("uname", ""));
		// 答成功却没有用户数据：主屏和登录页都不进入下一屏
		replying("login", "{\"code\":\"0000\",\"msg\":\"\",\"data\":null}");
		// Round 0 tries the main screen's button and round 1 opens LoginActivity; in both a toast
		// must appear and no activity may start.
		for (int i = 0; i < 2; i++) {
			prefs().edit().putString("uname", "13800000003").putString("pass", "123456").commit();
			// Resetting makes `shownToastCount() > 0` count only this round's toast.
			ShadowToast.reset();
			if (i == 0) click(startApp(), R.id.login_btn);
			else launch(new Intent(app(), LoginActivity.class));
			waitFor(() -> ShadowToast.shownToastCount() > 0);
			assertNull(shadowOf(app()).getNextStartedActivity());
		}
		HttpUtils.setClient(client);
		prefs().edit().putString("uname", "13800000003").putString("pass", "123456").commit();
		launch(new Intent(app(), LoginActivity.class));
		assertEquals(MessageActivity.class, next().getClass());
	}

	@Test
	public void registerThenInfo() {
		click(startApp(), R.id.register_btn);
		Activity r = next();
		TextView code = (TextView) r.findViewById(R.id.getVollCode);
		// The agreement text loads asynchronously, so the form is used only after it shows.
		waitFor(() -> ((TextView) r.findViewById(R.id.statement_content)).getText().toString().startsWith("用户协议"));
		code.performClick();
		toast("手机号不能为空");
		// Pairs of expected toast and the value to type afterwards; ids[i / 2] is that pair's
		// field, e.g. i = 4 expects the phone toast, then types into pnum_edit.
		String[] f = { "用户名不能为空", "a", "公司名字不能为空", "b", "电话号码不能为空", "13800000004", "密码不能为空", "654321" };
		int[] ids = { R.id.uname_edit, R.id.conpany_edit, R.id.pnum_edit, R.id.password_edit };
		for (int i = 0; i < f.length; i += 2) {
			click(r, R.id.verify_btn);
			toast(f[i]);
			type(r, ids[i / 2], f[i + 1]);
		}
		assertTrue(code.isEnabled());
		replying();
		code.performClick();
		toast("网络错误");
		// A failed send leaves the button enabled so the code can be requested again.
		assertTrue(code.isEnabled());
		HttpUtils.setClient(client);
		code.performClick();
		// A successful send disables the button and starts the countdown label.
		waitFor(() -> code.getText().toString().equals("59秒后重新发送") && !code.isEnabled());
		click(r, R.id.verify_btn);
		toast("验证码错误");
		type(r, R.id.VerifyCode, ApiServer.verifyCode("13800000004"));
		// Cleared so the alias check after registering shows registration set it.
		JPushInterface.alias = null;
		click(r, R.id.verify_btn);
		Activity ri = next();
		assertTrue(ShadowToast.showedToast("注册成功"));
		assertTrue(r.isFinishing());
		assertEquals(JPushInterface.alias, app().getUserData().getId());
		// The info rows share loginName's parent; the last child opens channel selection.
		ViewGroup g = (ViewGroup) ri.findViewById(R.id.loginName).getParent();
		assertTrue(texts(g).containsAll(java.util.Arrays.asList("13800000004", "654321")));
		g.getChildAt(g.getChildCount() - 1).performClick();
		assertEquals(SelectPageActivity.class.getName(), started());
		click(ri, R.id.back);
		assertTrue(ri.isFinishing());
		click(startApp(), R.id.login_btn); // the login that registering saved
		assertEquals(SelectPageActivity.class.getName(), started());
	}
}
