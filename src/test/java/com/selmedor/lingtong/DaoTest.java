/*
 * Checks MessageDaoImpl against the app's message table: inserting with and without duplicate
 * skipping, finding, updating, raw queries, map results, existence checks and deletes. A second
 * test confirms that logging in from the main screen empties that table.
 */
package com.selmedor.lingtong;

import static org.junit.Assert.*;

import com.selmedor.lingtong.model.MessageResult;
import com.selmedor.lingtong.util.MessageDaoImpl;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DaoTest extends AppTest {
	private final MessageDaoImpl dao = new MessageDaoImpl(RuntimeEnvironment.getApplication());

	/**
	 * dateline is derived as time plus " 08:00:00" and uid is fixed at "7"; queries below rely on
	 * both.
	 */
	private static MessageResult m(int id, String content, String time) {
		MessageResult m = new MessageResult();
		m.setId(id);
		m.setContent(content);
		m.setTime(time);
		m.setDateline(time + " 08:00:00");
		m.setUid("7");
		return m;
	}

	@Test
	public void everyMethodWorksOnMessageTable() {
		assertEquals(List.of(1L, 2L), dao.insert(List.of(m(1, "沪指高开", "2024-05-01"), m(2, "基金", "2024-05-02"))));
		// With the flag set, the duplicate id 1 yields -1 while id 3 is still inserted.
		assertEquals(List.of(3L, -1L), dao.insert(List.of(m(3, "足球", "2024-05-02"), m(1, "重复", "2024-05-09")), true));
		// The expected objects have empty content and time, so the comparison holds only as far as
		// MessageResult.equals ignores those fields.
		assertEquals(List.of(m(1, "", ""), m(2, "", ""), m(3, "", "")), dao.find());
		// Rows 2 and 3 share the time; ordering "id desc" with limit "1" leaves only 3.
		List<MessageResult> f = dao.find(null, "time = ?", new String[] { "2024-05-02" }, null, null, "id desc", "1");
		assertEquals(List.of(m(3, "", "")), f);
		assertEquals("7", f.get(0).getUid());
		MessageResult u = m(2, "基金净值", "2024-05-03");
		u.setCate("基金");
		dao.update(u);
		MessageResult g = dao.get(2);
		assertEquals(List.of("基金净值", "基金", "2024-05-03", "2024-05-03 08:00:00"), List.of(g.getContent(), g.getCate(), g.getTime(), g.getDateline()));
		assertNull(dao.get(9));
		assertEquals(List.of(m(1, "", "")), dao.rawQuery("select * from message where uid = ? and content like ?", new String[] { "7", "%沪指%" }));
		dao.execSql("update message set cate = ? where id = ?", new Object[] { "股市", 1 });
		List<Map<String, String>> maps = dao.query2MapList("select id, cate from message where cate is not null order by id", null);
		// Every column comes back as a string, including the numeric id.
		assertEquals(List.of(Map.of("id", "1", "cate", "股市"), Map.of("id", "2", "cate", "基金")), maps);
		assertTrue(dao.isExist("cate = ?", new String[] { "股市" }));
		dao.delete(1);
		assertFalse(dao.isExist("id = ?", new String[] { "1" }));
		dao.delete(2, 3);
		assertEquals(0, dao.find().size());
	}

	@Test
	public void loginButtonEmptiesMessageTable() {
		// Row 99 exists before login, so its absence afterwards shows the login cleared the table.
		dao.insert(List.of(m(99, "旧资讯", "2024-05-01")));
		user("13800000002", "基金");
		login("13800000002", "123456");
		assertFalse(dao.isExist("id = ?", new String[] { "99" }));
	}
}
