/*
 * Searches locally stored messages. The intent's "data" extra is the search text and its "id"
 * extra is the owner id, which falls back to the logged-in user's id. Matching rows are loaded
 * once in onCreate into datas, and the inner adapter reads that list directly. An empty result
 * shows a toast and an empty list.
 */
package com.selmedor.lingtong;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.priratix.lingtong.R;
import com.selmedor.lingtong.model.MessageResult;
import com.selmedor.lingtong.util.MessageDaoImpl;

import java.util.List;

/**
 * 搜索结果：本地保存的该用户资讯中内容含搜索词的
 */
public class SearchResultActivity extends BaseActivity {
	private List<MessageResult> datas;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_result);
		((TextView) findViewById(R.id.tittle)).setText("搜索结果");
		findViewById(R.id.back).setOnClickListener(this);
		String text = getIntent().getStringExtra("data");
		String id = getIntent().getStringExtra("id");
		if (TextUtils.isEmpty(id) && getBaseApplication().getUserData() != null)
			id = getBaseApplication().getUserData().getId();
		// A missing id becomes "", which matches only rows with an empty uid. The text is wrapped
		// as %text%: "abc" gives "%abc%", and a missing text gives "%%", which matches any
		// non-null content.
		datas = new MessageDaoImpl(this).rawQuery("select * from message where uid = ? and content like ?",
				new String[] { id == null ? "" : id, "%" + (text == null ? "" : text) + "%" });
		if (datas.size() == 0)
			ShowToast("没有搜索到相关内容");
		((ListView) findViewById(R.id.search_rasult_list)).setAdapter(new ResultAdapter());
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
	}

	private class ResultAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Object getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.adapter_search_result, parent, false);
			// Every field is set on each call, so a recycled row never keeps text from an earlier
			// item. The type label shows cate and falls back to push_title when cate is empty.
			MessageResult m = datas.get(position);
			((TextView) convertView.findViewById(R.id.type)).setText(TextUtils.isEmpty(m.getCate()) ? m.getPush_title() : m.getCate());
			((TextView) convertView.findViewById(R.id.post_time)).setText(m.getDateline());
			((TextView) convertView.findViewById(R.id.content)).setText(m.getContent());
			return convertView;
		}
	}
}
