/*
 * Groups a flat list of messages into one list per day label and merges each day with the rows
 * stored for the same user. assortment buckets the messages with Assort and adds stored rows that
 * are not already present. It then starts save on a background thread and refills the caller's
 * sLists in place. Without a context, only the bucketing is done.
 */
package com.selmedor.lingtong.util;

import android.content.Context;
import android.util.Log;

import com.selmedor.lingtong.model.MessageResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataUtil {
	/**
	 * 数据重整，结果放入sLists
	 * 
	 * @param context
	 * @param list
	 *            数据封装集合
	 * @param sLists
	 * @param days
	 * @param uid
	 */
	public static void assortment(Context context,
			final List<MessageResult> list,
			final List<List<MessageResult>> sLists, final String[] days,
			final String uid) {
		final List<List<MessageResult>> reList = Assort(list, days);
		final MessageDaoImpl impl = context != null ? new MessageDaoImpl(
				context) : null;
		if (context != null) {
			// reList has exactly days.length buckets, so days[i] labels bucket i.
			for (int i = 0; i < reList.size(); i++) {
				List<MessageResult> result = impl.rawQuery(
						"select * from message where time in(?) and uid in(?)",
						new String[] { days[i], uid });
				List<MessageResult> temp = reList.get(i);
				for (int j = 0; j < result.size(); j++) {
					// Presence is decided through indexOf, and so through MessageResult.equals.
					if (temp.indexOf(result.get(j)) == -1) {
						reList.get(i).add(result.get(j));
					}
				}

			}
			save(reList, days, impl, uid, list);
		}
		// Cleared and refilled rather than reassigned, so an adapter already holding sLists sees
		// the new groups.
		sLists.clear();
		sLists.addAll(reList);
	}

	/**
	 * 保存
	 * 
	 * @param list
	 * @param days
	 * @param impl
	 * @param uid
	 * @param list2
	 */
	private static void save(final List<List<MessageResult>> list,
			final String[] days, final MessageDaoImpl impl, final String uid,
			final List<MessageResult> list2) {
		// Queries and inserts run off the calling thread, so assortment returns before any row is
		// written.
		new Thread() {
			public void run() {
				for (int i = 0; i < list.size(); i++) {
					List<MessageResult> temp = list.get(i);
					List<MessageResult> result = impl
							.rawQuery(
									"select * from message where time in(?) and uid in (?)",
									new String[] { days[i], uid });
					Log.e("DEMO", "从数据库拿到的数据  == " + result.size());
					// With no stored rows for this day, every message of list2 gets the uid, and
					// list2 is inserted in one call.
					if (result.size() == 0) {
						if (temp.size() > 0) {
							for (MessageResult ms : list2) {
								ms.setUid(uid);
							}
							impl.insert(list2);
						}
					} else {
						if (temp.size() != 0) {
							for (int j = 0; j < temp.size(); j++) {
								// Stored messages only replace their entry in the fetched list.
								// Unmatched ones get the uid and are inserted one at a time.
								int num = result.indexOf(temp.get(j));
								if (num != -1) {
									result.set(num, temp.get(j));
								} else {
									result.add(temp.get(j));
									List<MessageResult> tList = new ArrayList<MessageResult>();
									tList.add(temp.get(j));
									temp.get(j).setUid(uid);
									impl.insert(tList);
								}
							}
						}
					}
				}
			};
		}.start();
	}

	/**
	 * 将集合重整格式，转为List<List<MessageResult>> 格式的数据
	 * 
	 * @param list
	 *            封装好的信息集
	 * @return 返回按日期数据排序好的信息集
	 */
	private static List<List<MessageResult>> Assort(List<MessageResult> list,
			String[] days) {
		List<List<MessageResult>> lists = new ArrayList<List<MessageResult>>();
		Map<Integer, String> map = new HashMap<Integer, String>();
		int i;
		for (i = 0; i < days.length; i++) {
			map.put(i, days[i]);
			List<MessageResult> slist = new ArrayList<MessageResult>();
			lists.add(slist);
		}
		// Walks the input from last to first, so each bucket holds its messages in reverse input
		// order. A message whose time is null or not in days is dropped. If a label appears more
		// than once, the first index wins.
		for (i = list.size() - 1; i >= 0; i--) {
			if (list.get(i).getTime() != null
					&& map.containsValue(list.get(i).getTime())) {
				for (int j = 0; j < map.size(); j++) {
					if (map.get(j).equals(list.get(i).getTime())) {
						lists.get(j).add(list.get(i));
						break;
					}
				}
			}
		}
		return lists;
	}
}
