/*
 * Drives the message list of a logged-in user. It covers day groups and their counts, group
 * toggling, font size taken from settings, pull-to-refresh and loading older weeks. It also covers
 * storing and searching messages, a failed load, and the double-back exit. Screens are reached
 * with AppTest's login and next. The helpers here tap rows, fake touch drags and run searches.
 */
package com.selmedor.lingtong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.priratix.lingtong.R;
import com.selmedor.lingtong.util.DateUtil;
import com.selmedor.lingtong.util.MessageDaoImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MessageTest extends AppTest {
	/**
	 * Labels for 14 days from DateUtil; group i shows W[i] and D[i].
	 */
	private static final String[] W = DateUtil.getWeekDays(14), D = DateUtil.getDays(14);

	/** Logs in a user of channel 股市 from the app's start; returns the list once its messages show. */
	private static ExpandableListView open() {
		user("13800000001", "股市");
		return list(login("13800000001", "123456"));
	}

	private static ExpandableListView list(Activity m) {
		ExpandableListView lv = m.findViewById(R.id.expandableListView);
		// Group 0 having three messages is the sign that loading finished.
		waitFor(() -> lv.getExpandableListAdapter().getChildrenCount(0) == 3);
		return lv;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the list row at flat position p. */
	private static void tap(ExpandableListView lv, int p) {
		// Flat positions count group headers and the visible child rows together.
		lv.performItemClick(lv.getChildAt(p), p, p);
		idle();
	}

	/** Drags a finger dy pixels on the view: DOWN, MOVE, UP. */
	private static void drag(View v, int dy) {
		long t = SystemClock.uptimeMillis();
		// Action codes 0, 2, 1 are DOWN, MOVE, UP; DOWN is at y 300, MOVE and UP at 300 + dy.
		for (int a : new int[] { 0, 2, 1 })
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, a, 100, a == 0 ? 300 : 300 + dy, 0));
		idle();
	}

	private static float size(ExpandableListView lv) {
		// With group 0 expanded, flat position 1 is its first message row.
		return ((TextView) lv.getChildAt(1).findViewById(R.id.result_content)).getTextSize();
	}

	@Test
	public void listsSevenDaysInGroupsWithFontOfConfig() {
		ExpandableListView lv = open();
		Activity m = (Activity) lv.getContext();
		assertTrue(lv.isGroupExpanded(0));
		assertEquals(16f, size(lv), 0);
		// Collapsing group 0 leaves only the seven headers, each showing its day's message count
		// n[i].
		tap(lv, 0);
		List<String> t = new ArrayList<String>();
		int[] n = { 3, 1, 0, 1, 0, 0, 0 };
		for (int i = 0; i < 7; i++)
			t.addAll(List.of(W[i], D[i], "" + n[i]));
		assertEquals(t, texts(lv));
		tap(lv, 1);
		assertTrue(lv.isGroupExpanded(1));
		// The pinned header above the list mirrors the expanded group 1.
		assertEquals(List.of(W[1], D[1], "1"), texts(((ViewGroup) m.findViewById(R.id.topGroup)).getChildAt(0)));
		tap(lv, 0);
		// Group 0 is open with three rows at 1 to 3, so group 1's header sits at 4; tapping it
		// leaves only group 1 open.
		tap(lv, 4);
		assertTrue(lv.isGroupExpanded(1) && !lv.isGroupExpanded(0));
		// 设置里选“特大”，再次打开应用后字号为 30
		m.findViewById(R.id.right_btn).performClick();
		next().findViewById(R.id.font_size).performClick();
		// Item 3 of the font dialog (特大) must give size 30 on the next login.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		startApp().findViewById(R.id.login_btn).performClick();
		assertEquals(30f, size(list(next())), 0);
	}

	@Test
	public void pullDownReloadsAndPullUpAddsOlderWeek() {
		ExpandableListView lv = open();
		View pv = ((Activity) lv.getContext()).findViewById(R.id.pullview);
		TextView at = pv.findViewById(R.id.pull_to_refresh_updated_at);
		at.setText("");
		api("saveConfig", "id", "1", "key", "channel", "channel", "股市{_}足球");
		// A 300-pixel downward drag triggers a reload; the added 足球 channel brings group 0 to four
		// messages.
		drag(pv, 300);
		waitFor(() -> lv.getExpandableListAdapter().getChildrenCount(0) == 4);
		assertTrue(at.getText().toString().startsWith("更新于:"));
		waitFor(() -> new MessageDaoImpl(lv.getContext()).find().size() == 9);
		// Scrolling to the last row makes the upward drag load the older week, giving 14 groups.
		lv.setSelection(lv.getCount() - 1);
		idle();
		drag(pv, -300);
		waitFor(() -> lv.getExpandableListAdapter().getGroupCount() > 7);
		idle();
		assertEquals(14, lv.getExpandableListAdapter().getGroupCount());
		assertTrue(Collections.indexOfSubList(texts(lv), List.of(W[7], D[7], "0", W[8], D[8], "1")) >= 0);
	}

	@Test
	public void searchListsStoredMessagesWithText() {
		Activity m = (Activity) open().getContext();
		waitFor(() -> new MessageDaoImpl(m).find().size() == 6);
		search(m, "");
		toast("搜索内容不能为空");
		// Cleared so the next toast wait cannot match the earlier message.
		ShadowToast.reset();
		assertEquals(3, search(m, "沪指").getCount());
		// The main screen's search also finds stored messages.
		Activity a = startApp();
		search(a, "");
		toast("搜索内容不能为空");
		ListView r = search(a, "新股");
		// A result row shows category, timestamp and content, in that order.
		assertEquals(List.of("股市", D[3] + " 00:40:00", "本周共有三只新股发行，申购时间请留意公告。"), texts(r));
	}

	@Test
	public void laterMessageOfAStoredDayIsStoredAndFound() {
		String id = user("13800000002", "手机");
		Activity m = login("13800000002", "123456");
		waitFor(() -> new MessageDaoImpl(m).find().size() == 3);
		// Adding 外汇 after the first login must add one message to day 1 and store it alongside the
		// others.
		api("saveConfig", "id", id, "key", "channel", "channel", "手机{_}外汇");
		startApp().findViewById(R.id.login_btn).performClick();
		Activity n = next();
		ExpandableListView lv = n.findViewById(R.id.expandableListView);
		waitFor(() -> lv.getExpandableListAdapter().getChildrenCount(1) == 2);
		waitFor(() -> new MessageDaoImpl(n).find().size() == 4);
		assertEquals(List.of("外汇", D[1] + " 01:30:00", "在岸人民币对美元今日小幅走高。"), texts(search(n, "人民币")));
	}

	@Test
	public void failedLoadEndsLoadingAndRefresh() {
		// All posts fail, so loading ends with a toast and a closed dialog.
		replying();
		Activity m = launch(new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class).putExtra("userid", "1"));
		toast("暂无资讯");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		View pv = m.findViewById(R.id.pullview);
		drag(pv, 300);
		// The pull view's spinner must be hidden again after a failed refresh.
		assertEquals(View.GONE, pv.findViewById(R.id.pull_to_refresh_progress).getVisibility());
	}

	private static ListView search(Activity a, String text) {
		((EditText) a.findViewById(R.id.search_edit)).setText(text);
		a.findViewById(R.id.search_btn).performClick();
		// An empty search only toasts and opens nothing, so there is no list to return.
		if (text.isEmpty()) return null;
		ListView r = next().findViewById(R.id.search_rasult_list);
		idle();
		return r;
	}

	@Test
	public void backTwiceWithinTwoSecondsGoesHome() throws Exception {
		Activity m = (Activity) open().getContext();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// 4 is KEYCODE_BACK.
		m.onKeyDown(4, back);
		toast("再按一次退出程序");
		ShadowToast.reset();
		// Waiting past two seconds makes the next press count as a first press again.
		Thread.sleep(2100);
		m.onKeyDown(4, back);
		toast("再按一次退出程序");
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// A second press within two seconds starts the home screen.
		m.onKeyDown(4, back);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}
}
