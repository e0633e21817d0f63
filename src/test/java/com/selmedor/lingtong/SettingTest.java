/*
 * Checks the settings screen opened from the message screen. It covers font size, push sound, the
 * push classify pages for channels and member types, screens closed before their answers come, and
 * cancelling the login. Push state is read from JPushInterface's statics builder and stopped,
 * which setUp clears because they outlive each test. Channel and member type changes are read back
 * from ApiServer through api. Most checks repeat after relogin(), so each setting must also be
 * saved and applied again at the next login.
 */
package com.selmedor.lingtong;

import static android.app.Notification.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.priratix.lingtong.R;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.selmedor.lingtong.model.UserData;
import com.selmedor.lingtong.util.HttpUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class SettingTest extends AppTest {
	/**
	 * Notification default flags the push builder must carry: vibrate and lights when sound is
	 * off, and all three when it is on.
	 */
	static final int QUIET = DEFAULT_VIBRATE | DEFAULT_LIGHTS, LOUD = QUIET | DEFAULT_SOUND;
	String id;

	@Before
	public void setUp() {
		JPushInterface.stopped = false;
		JPushInterface.builder = null;
		// The user starts with 股市 and 基金, the two rows the push classify test sees.
		id = user("13900000001", "股市", "基金");
	}

	/** Opens the settings through the message screen's right button. */
	static SettingActivity settings(Activity m) {
		m.findViewById(R.id.right_btn).performClick();
		return next();
	}

	static MessageActivity login() {
		return login("13900000001", "123456");
	}

	/** The app's next start, with the saved login: the main screen's login button. */
	static MessageActivity relogin() {
		startApp().findViewById(R.id.login_btn).performClick();
		return next();
	}

	/** Checks that a message row shows its text at sp. */
	static void size(MessageActivity m, int sp) {
		ExpandableListView l = (ExpandableListView) m.findViewById(R.id.expandableListView);
		ExpandableListAdapter a = l.getExpandableListAdapter();
		// Rows arrive from a request, so the wait needs children in group 0.
		waitFor(() -> a.getChildrenCount(0) > 0);
		// The expected size is sp turned into pixels by the screen's metrics; delta 0 asks for an
		// exact match.
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, m.getResources().getDisplayMetrics()),
				((TextView) a.getChildView(0, 0, false, null, l).findViewById(R.id.result_content)).getTextSize(), 0);
	}

	@Test
	public void fontSizeShowsOnReturnAndAfterNextLogin() {
		MessageActivity m = login();
		size(m, 16);
		SettingActivity s = settings(m);
		// Dialog item 3 is the size later checks expect, 30 sp, up from the default 16.
		s.findViewById(R.id.font_size).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
		// Back is sent as down then up, because an activity handles back on the up of a key it saw
		// go down.
		for (int a : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP })
			s.dispatchKeyEvent(new KeyEvent(a, KeyEvent.KEYCODE_BACK));
		assertTrue(s.isFinishing());
		// Resumes the message screen as on return from settings; the screen must apply the new
		// size there.
		new android.app.Instrumentation().callActivityOnResume(m);
		size(m, 30);
		size(relogin(), 30);
		((lingtongApplication) m.getApplication()).setUserData(null); // 屏幕重建而用户数据已不在：读存下的设置
		size(launch(new Intent(m, MessageActivity.class).putExtra("userid", id)), 30);
	}

	@Test
	public void pushSoundSetsBuilderNowAndAtNextLogin() {
		MessageActivity m = login();
		// Login alone already sets a builder, quiet by default.
		assertEquals(QUIET, JPushInterface.builder.notificationDefaults);
		settings(m).findViewById(R.id.slipbuttons).performClick();
		assertEquals(LOUD, JPushInterface.builder.notificationDefaults);
		// Cleared, so the next check proves that the login set the builder again.
		JPushInterface.builder = null;
		CheckBox v = (CheckBox) settings(relogin()).findViewById(R.id.slipbuttons);
		assertEquals(LOUD, JPushInterface.builder.notificationDefaults);
		assertTrue(v.isChecked());
		v.performClick();
		// Turning sound off replaces the builder at once, without a new login.
		assertEquals(QUIET, JPushInterface.builder.notificationDefaults);
		relogin();
		assertEquals(QUIET, JPushInterface.builder.notificationDefaults);
	}

	/** The list of the page host's page at pos, once it shows rows. */
	static ListView page(FragmentActivity a, int pos, int list) {
		// FragmentPagerAdapter tags its pages android:switcher:<pager id>:<position>, which lets
		// this find page pos without holding the adapter.
		ListView l = (ListView) a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + pos)
				.getView().findViewById(list);
		waitFor(() -> l.getChildCount() > 0);
		return l;
	}

	int status(int i) {
		// Status is 1 for subscribed and 0 for cancelled, as ApiServer's setChannel keeps them, in
		// the order the user's channels were added.
		return ((JSONArray) api("getChannel", "id", id)).getJSONObject(i).getIntValue("status");
	}

	@Test
	public void pushClassifyOrdersChannelsAndMemberTypes() {
		api("setMemberType", "uid", id, "type", "学生");
		settings(login()).findViewById(R.id.push_classify).performClick();
		FragmentActivity c = next();
		ListView l = page(c, 0, R.id.contents);
		// Each row gives two texts, name and count, so row 1 is 基金.
		assertEquals(Arrays.asList("股市", "订阅量:10001", "基金", "订阅量:10001"), texts(l));
		l.performItemClick(l.getChildAt(1), 1, 0);
		waitFor(() -> status(1) == 0);
		replying(); // 复用的行重绑：显示用户的选择，不发请求
		// Binding 基金 onto 股市's recycled view must show the choice just made. Rebinding 股市 too must
		// send nothing, and posts is checked empty afterwards.
		assertFalse(((CheckBox) l.getAdapter().getView(1, l.getChildAt(0), l).findViewById(R.id.checkright)).isChecked());
		l.getAdapter().getView(0, l.getChildAt(0), l);
		assertEquals(Arrays.asList(), posts);
		HttpUtils.setClient(client);
		l.performItemClick(l.getChildAt(1), 1, 0);
		// The second click orders 基金 again, and 股市 stays subscribed throughout.
		waitFor(() -> status(1) == 1 && status(0) == 1);
		l = page(c, 1, R.id.contentList);
		for (int i = 0; i < 5; i++)
			assertEquals(i == 3, ((CheckBox) l.getChildAt(i).findViewById(R.id.iscust)).isChecked());
		replying();
		// Rebinding rows 1 and 3 onto one recycled view must change no member type on the server.
		l.getAdapter().getView(1, l.getChildAt(3), l);
		l.getAdapter().getView(3, l.getChildAt(3), l);
		assertEquals(Arrays.asList(), posts);
		HttpUtils.setClient(client);
		l.performItemClick(l.getChildAt(1), 1, 0);
		// Row 1 adds 企业用户; the server stores the types joined by |, and either order passes.
		waitFor(() -> type().matches("学生\\|企业用户|企业用户\\|学生"));
		l.performItemClick(l.getChildAt(3), 3, 0);
		// Row 3 unticks 学生, leaving 企业用户 alone.
		waitFor(() -> type().equals("企业用户"));
		assertEquals("企业用户", ((lingtongApplication) relogin().getApplication()).getUserData().getType());
	}

	@Test
	public void pagesLeftBeforeTheirAnswersArrive() {
		((lingtongApplication) RuntimeEnvironment.getApplication()).setUserData(new UserData());
		List<ResponseHandlerInterface> waiting = new ArrayList<ResponseHandlerInterface>();
		// The client keeps every response handler and answers nothing, so the test decides when
		// answers come.
		HttpUtils.setClient(new AsyncHttpClient() {
			@Override
			public RequestHandle post(String url, RequestParams params, ResponseHandlerInterface h) {
				waiting.add(h);
				return null;
			}
		});
		ActivityController<ChannelPageActivity> c = Robolectric.buildActivity(ChannelPageActivity.class).setup();
		// The screen sends two requests on start, and both must be waiting before it is torn down.
		waitFor(() -> waiting.size() == 2);
		c.pause().stop().destroy();
		// Failures arrive only after destroy, so the pages' handlers run for a screen that is
		// gone; the test passes if that throws nothing.
		for (ResponseHandlerInterface h : waiting) h.sendFailureMessage(0, null, null, new java.io.IOException());
		waitFor(() -> true);
	}

	static String type() {
		// Reads the member type fresh from ApiServer through login, whose data carries type.
		return ((JSONObject) api("login", "uname", "13900000001", "password", "123456")).getString("type");
	}

	@Test
	public void cancelLoginClearsLoginStopsPushAndReturnsToMain() {
		SettingActivity s = settings(login());
		s.findViewById(R.id.cancel_login).performClick();
		assertTrue(s.isFinishing());
		Activity main = next();
		assertEquals(MainActivity.class, main.getClass());
		assertTrue(JPushInterface.stopped);
		// The saved password under key pass is gone after cancelling.
		assertEquals("", s.getSharedPreferences(s.getPackageName(), 0).getString("pass", ""));
		main.findViewById(R.id.login_btn).performClick();
		Activity l = next();
		assertEquals(LoginActivity.class, l.getClass());
		((EditText) l.findViewById(R.id.uname_edit)).setText("13900000001");
		((EditText) l.findViewById(R.id.password_edit)).setText("123456");
		l.findViewById(R.id.login_btn).performClick();
		assertEquals(MessageActivity.class, next().getClass());
		// Logging in again by hand must resume push.
		assertFalse(JPushInterface.stopped);
	}
}
