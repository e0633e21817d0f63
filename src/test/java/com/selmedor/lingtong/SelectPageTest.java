/*
 * Checks SelectPageActivity, the channel picking screen a user with no channels reaches after
 * login, against the divisions and channels ApiServer serves. The left list holds divisions with
 * 全部 first, and the right list holds channels. Tests drive the screen by clicks, by scroll
 * callbacks that load further pages, and by the search box. They then save a choice and read it
 * back through getChannel. Updates are posted to the main looper, so idle() runs them before a
 * check.
 */
package com.selmedor.lingtong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.priratix.lingtong.R;
import com.selmedor.lingtong.util.HttpUtils;

import java.util.*;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SelectPageTest extends AppTest {
	Activity a;
	ListView types, list;
	String id;

	void open() {
		id = user("13900000001");
		// A user with no saved channels is sent to the picking screen rather than the message
		// screen.
		a = login("13900000001", "123456");
		assertEquals(SelectPageActivity.class, a.getClass());
		types = a.findViewById(R.id.typeList);
		list = a.findViewById(R.id.contentList);
		// The two lists fill from separate requests, so the wait needs rows in both.
		waitFor(() -> list.getCount() > 0 && types.getCount() > 0);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Scrolls the channel list so that row pos shows and lets it come to rest there. */
	void scroll(int pos) {
		list.setSelection(pos);
		idle();
		// setSelection alone reports no scroll state, so the listener is called by hand with IDLE;
		// that call is what makes the screen load its next page when the last row shows.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		idle();
	}

	String tick(int pos) {
		list.setSelection(pos);
		idle();
		// Only visible rows have child views, so the child index is pos minus the first visible
		// position; for example, pos 15 with row 10 first is child 5.
		CheckBox c = list.getChildAt(pos - list.getFirstVisiblePosition()).findViewById(R.id.checkview);
		c.performClick();
		// The box's text is the channel name, which savesOneToFifteenChannels collects and later
		// compares with the server.
		return c.getText().toString();
	}

	void search(String s) {
		((EditText) a.findViewById(R.id.searchcontent)).setText(s);
		a.findViewById(R.id.search_btn).performClick();
		idle();
	}

	@Test
	public void newUserLandsOnDivisionsAndChannels() {
		open();
		assertEquals(Arrays.asList("全部", "财经", "科技", "体育", "娱乐", "生活"), texts(types));
		assertEquals("股市", texts(list).get(0));
	}

	@Test
	public void divisionShowsItsChannelsAndAllShowsAll() {
		open();
		types.performItemClick(types.getChildAt(0), 0, 0);
		assertEquals(32, list.getCount());
		scroll(31); // 全部和行业的列表不分页
		assertEquals(32, list.getCount());
		types.performItemClick(types.getChildAt(2), 2, 0);
		idle();
		assertEquals(Arrays.asList("手机", "互联网", "人工智能", "汽车", "通信", "家电"), texts(list));
		scroll(5);
		assertEquals(6, list.getCount());
	}

	@Test
	public void divisionsFilterByTheirIdsAndSearchWaitsForChannels() {
		// Divisions come back with ids 200 and 100 in that order, so picking channels by list
		// position instead of by id would show the wrong ones.
		String d = "{\"code\":\"0000\",\"data\":[{\"id\":200,\"division\":\"科技\"},{\"id\":100,\"division\":\"财经\"}]}";
		replying("getDivisionList", d);
		a = launch(new Intent(RuntimeEnvironment.getApplication(), SelectPageActivity.class));
		idle();
		// Only getDivisionList is answered, so this search runs before any channel exists; the
		// test goes on only if that throws nothing.
		search("球"); // 频道没有取到
		replying("getDivisionList", d, "getCateList", "{\"code\":\"0000\",\"data\":[{\"id\":1,\"cate\":\"手机\",\"division_id\":200},{\"id\":2,\"cate\":\"股市\",\"division_id\":100}]}");
		a = launch(new Intent(RuntimeEnvironment.getApplication(), SelectPageActivity.class));
		types = a.findViewById(R.id.typeList);
		list = a.findViewById(R.id.contentList);
		waitFor(() -> list.getCount() > 0 && types.getCount() > 0);
		// Row 1 follows 全部 and is 科技 with id 200, so only 手机, whose division_id is 200, may show.
		types.performItemClick(types.getChildAt(1), 1, 0);
		idle();
		assertEquals(Arrays.asList("手机"), texts(list));
	}

	@Test
	public void searchFiltersByName() {
		open();
		search("球");
		assertEquals(Arrays.asList("足球", "篮球", "网球", "乒乓球", "羽毛球"), texts(list));
		scroll(4); // 搜索结果不分页
		// A blank query keeps the five results and shows a toast instead of searching.
		search("  ");
		assertEquals(5, list.getCount());
		assertEquals("请先订阅频道", ShadowToast.getTextOfLatestToast());
		search("无此频道");
		toast("没有搜索到相关内容");
		assertEquals(0, list.getCount());
	}

	@Test
	public void scrollingToTheEndPages() {
		open();
		// Worked paging: 21 rows come first. Resting at the top loads nothing. Resting on row 20
		// grows the list to 30, and row 29 brings the last 2 for 32. Row 31 then finds nothing
		// more.
		assertEquals(21, list.getCount());
		scroll(0);
		assertEquals(21, list.getCount());
		scroll(20);
		assertEquals(30, list.getCount());
		scroll(29);
		assertEquals(32, list.getCount());
		scroll(31);
		toast("没有数据了");
	}

	@Test
	public void savesOneToFifteenChannels() {
		open();
		a.findViewById(R.id.saveBtn).performClick();
		toast("请选择频道");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		Set<String> picked = new HashSet<String>();
		// Sixteen ticks, one over the 15 the save accepts.
		for (int i = 0; i < 16; i++) picked.add(tick(i));
		a.findViewById(R.id.saveBtn).performClick();
		toast("试用期只能订阅15个频道");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(a).getNextStartedActivity());
		// Ticking row 15 again unticks it, leaving 15 names in picked.
		picked.remove(tick(15));
		// With nothing to answer, the save request fails, and the screen must toast, close its
		// dialog and stay put.
		replying();
		a.findViewById(R.id.saveBtn).performClick();
		toast("服务端出错");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(a).getNextStartedActivity());
		// Back to the shared client, so the same save now goes through.
		HttpUtils.setClient(client);
		a.findViewById(R.id.saveBtn).performClick();
		assertEquals(MessageActivity.class, next().getClass());
		Set<String> saved = new HashSet<String>();
		// ApiServer's saveConfig replaces the user's channels, so the set read back must equal
		// exactly the picked names.
		for (Object c : (JSONArray) api("getChannel", "id", id)) saved.add(((Map<?, ?>) c).get("channel").toString());
		assertEquals(picked, saved);
		// With channels saved, the saved login at the next start goes straight to the message
		// screen.
		startApp().findViewById(R.id.login_btn).performClick();
		assertEquals(MessageActivity.class, next().getClass());
	}
}
