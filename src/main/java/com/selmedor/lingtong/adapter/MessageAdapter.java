/*
 * Feeds an ExpandableListView with messages grouped by day. Each group is one inner list, shown as
 * a header with a weekday, a date and a message count. Each child is one MessageResult, shown with
 * its time, its category or push title, and its content. Weekday and date labels come from
 * DateUtil in arrays indexed by group position, so notifyDataSetChanged rebuilds them when the
 * groups change. setSize sets the text size for children bound afterwards, and a per-group click
 * status is kept in a map for callers.
 */
package com.selmedor.lingtong.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priratix.lingtong.R;
import com.selmedor.lingtong.model.MessageResult;
import com.selmedor.lingtong.util.DateUtil;
import com.selmedor.lingtong.view.XRTextView;

import java.util.HashMap;
import java.util.List;

public class MessageAdapter extends BaseExpandableListAdapter {

	/**
	 * 全角转半角
	 * 
	 */
	public static String ToDBC(String input) {
		// Maps full-width forms to ASCII. The ideographic space 12288 becomes a plain space, and
		// code points 65281 to 65374 drop by 65248, so 'Ａ' (65313) becomes 'A' (65). Other
		// characters pass unchanged.
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == 12288) {
				c[i] = (char) 32;
				continue;
			}
			if (c[i] > 65280 && c[i] < 65375)
				c[i] = (char) (c[i] - 65248);
		}
		return new String(c);
	}

	/**
	 * 半角转全角
	 */
	public String ToSBC(String input) {
		// Inverse of ToDBC: a space becomes 12288, and printable ASCII from 33 to 126 rises by
		// 65248, so 'A' (65) becomes 65313. Control characters and 127 are left untouched.
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == 32) {
				c[i] = (char) 12288;
				continue;
			}
			if (c[i] < 127 && c[i] > 32)
				c[i] = (char) (c[i] + 65248);
		}
		return new String(c);
	}

	/**
	 * Child row views are cached on the row's tag, so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		TextView post_time;
		XRTextView result_content;
		TextView type;
	}

	private class ParentViewHolder {
		TextView week_day;
		TextView days;
		TextView num;
		ImageView btn;
	}

	/** Context */
	private Context context;
	/** 消息列表数据集合 */
	private List<List<MessageResult>> lists;
	/** 星期数据 */
	private String[] weekdays;
	/** 日期数据 */
	private String[] days;
	/** 字体大小 */
	private int size;

	/**
	 * Last group header view returned by getGroupView, exposed through getTvVIew. It changes each
	 * time any header is bound.
	 */
	private View tvVIew;

	public MessageAdapter(Context context, List<List<MessageResult>> lists) {
		this.context = context;
		this.lists = lists;
		// Labels are requested for lists.size() groups, matching getGroupCount, because
		// getGroupView reads them by groupPosition.
		weekdays = DateUtil.getWeekDays(lists.size());
		days = DateUtil.getDays(lists.size());
	}

	/**
	 * 更新界面
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Rebuilt after notifying, so the label arrays follow the current group count when groups
		// are added or removed.
		weekdays = DateUtil.getWeekDays(getGroupCount());
		days = DateUtil.getDays(getGroupCount());
	}

	/**
	 * 设置文体大小
	 * 
	 * @param size
	 */
	public void setSize(int size) {
		this.size = size;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return lists.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return lists.get(groupPosition).size();
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.adapter_message, null);
			holder.result_content = (XRTextView) convertView
					.findViewById(R.id.result_content);
			holder.post_time = (TextView) convertView
					.findViewById(R.id.post_time);
			holder.type = (TextView) convertView.findViewById(R.id.type);
			convertView.setTag(holder);
		}
		// The holder is read back from the tag for both fresh and recycled rows, so the holder
		// built above is only ever used through the tag.
		holder = (ViewHolder) convertView.getTag();
		MessageResult result = (MessageResult) getChild(groupPosition,
				childPosition);
		holder.result_content.setMText(result.getContent());
		Log.i("DEMO", "推送内容 ==  " + holder.result_content.getText().toString());

		String s = "";
		try {
			// Shows the part after the first space of the dateline as the time. A dateline with no
			// space, or a null one, throws; the exception is caught and the time stays empty.
			s = result.getDateline().split(" ")[1];
		} catch (Exception e) {
			e.printStackTrace();
		}
		holder.result_content.setTextSize(size);
		holder.post_time.setText(s);
		// A null or blank category falls back to the push title. Appending "" turns a null title
		// into the text "null".
		if (result.getCate() == null || "".equals(result.getCate().trim())) {
			holder.type.setText(result.getPush_title() + "");
			Log.i("DEMO", "标题 == " + result.getPush_title());
		} else {
			holder.type.setText(result.getCate() + " ");
			Log.i("DEMO", "频道名 == " + result.getPush_title());
		}
		return convertView;
	}

	public View getTvVIew() {
		return tvVIew;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return lists.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return lists.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		ParentViewHolder holder = new ParentViewHolder();
		if (convertView == null) {
			holder = new ParentViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.adapter_msg_parent, null);
			holder.week_day = (TextView) convertView
					.findViewById(R.id.week_day);
			holder.days = (TextView) convertView.findViewById(R.id.msg_time);
			holder.num = (TextView) convertView.findViewById(R.id.msg_num);
			holder.btn = (ImageView) convertView.findViewById(R.id.down_btn);
			convertView.setTag(holder);
		}
		// A recycled view without a ParentViewHolder tag yields null here. In that case the views
		// are looked up directly each time, and the up arrow is shown whatever isExpanded is.
		holder = (ParentViewHolder) convertView.getTag();
		int num = getChildrenCount(groupPosition);
		if (holder == null) {
			((TextView) convertView.findViewById(R.id.week_day))
					.setText(weekdays[groupPosition]);
			((TextView) convertView.findViewById(R.id.msg_time))
					.setText(days[groupPosition]);
			((TextView) convertView.findViewById(R.id.msg_num)).setText(num
					+ "");
			// An empty day gets the msg_num badge background; any other count gets msg_num1.
			if (num == 0) {
				convertView.findViewById(R.id.msg_num).setBackgroundResource(
						R.drawable.msg_num);
			} else {
				convertView.findViewById(R.id.msg_num).setBackgroundResource(
						R.drawable.msg_num1);
			}
			ImageView btn = (ImageView) convertView.findViewById(R.id.down_btn);
			btn.setBackgroundResource(R.drawable.btn_msg_up);
		} else {
			holder.week_day.setText(weekdays[groupPosition]);
			holder.days.setText(days[groupPosition]);
			holder.num.setText(num + "");
			if (num == 0) {
				holder.num.setBackgroundResource(R.drawable.msg_num);
			} else {
				holder.num.setBackgroundResource(R.drawable.msg_num1);
			}
			if (isExpanded) {
				holder.btn.setBackgroundResource(R.drawable.btn_msg_up);
			} else {
				holder.btn.setBackgroundResource(R.drawable.btn_msg_down);
			}
		}
		convertView.setBackgroundResource(R.drawable.middle);
		tvVIew = convertView;
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Caller-owned click status for each group position. Positions that were never set report 0.
	 */
	private HashMap<Integer, Integer> groupStatusMap = new HashMap<Integer, Integer>();

	public void setGroupClickStatus(int groupPosition, int status) {
		groupStatusMap.put(groupPosition, status);
	}

	public int getGroupClickStatus(int groupPosition) {
		if (groupStatusMap.containsKey(groupPosition)) {
			return groupStatusMap.get(groupPosition);
		} else {
			return 0;
		}
	}

}
