/*
 * Shows news items grouped into day sections in an expandable list, one inner list of slists per
 * day, with a floating header that mirrors the open section. initView builds seven empty groups,
 * binds them to MessageAdapter and requests fresh data through GetDataUtil. handler sorts the
 * reply into slists with DataUtil.assortment, expands the first group and sizes the floating
 * header once. Pulling the footer calls getDataFromDb, which queries the local message table on a
 * worker thread for the next seven days and appends them as new groups on the UI thread. onResume
 * applies the user's font size, and going home takes two back presses within two seconds.
 */
package com.selmedor.lingtong;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.priratix.lingtong.R;
import com.selmedor.lingtong.adapter.MessageAdapter;
import com.selmedor.lingtong.model.Config;
import com.selmedor.lingtong.model.MessageResult;
import com.selmedor.lingtong.model.Result;
import com.selmedor.lingtong.util.DataUtil;
import com.selmedor.lingtong.util.DateUtil;
import com.selmedor.lingtong.util.GetDataUtil;
import com.selmedor.lingtong.util.MessageDaoImpl;
import com.selmedor.lingtong.view.CustomProgressDialog;
import com.selmedor.lingtong.view.PullToRefreshView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class MessageActivity extends BaseActivity implements
		AbsListView.OnScrollListener, ExpandableListView.OnGroupClickListener {

	private ExpandableListView listView;
	private FrameLayout indicatorGroup;
	private MessageAdapter mAdapter;
	private EditText editText;
	private String id;
	private PullToRefreshView pullView;

	private LayoutInflater mInflater;
	private CustomProgressDialog progressDlg;
	private TextView search_btn;

	/**
	 * Shared with mAdapter, which is notified after each change. A header refresh fills the first
	 * seven groups, and footer loads append further groups.
	 */
	private List<List<MessageResult>> slists;
	/**
	 * Font sizes indexed by Config size minus one, so sizes 1 to 4 map to 10 to 30 and any other
	 * size is out of range.
	 */
	private int sizes[] = { 10, 16, 24, 30 };
	private String days[] = DateUtil.getDays(7);

	private MessageDaoImpl impl;

	/**
	 * Created on the main thread, so replies from GetDataUtil are handled on the UI thread, where
	 * the list, dialog and refresh view can be touched.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) { // 处理资讯请求结果并刷新列表
			Result<List<MessageResult>> result = (Result<List<MessageResult>>) msg.obj;
			if (result != null) {

				List<MessageResult> res = result.getData();
				// A reply without data ends the dialog and both refresh indicators and leaves the
				// groups as they were.
				if (res == null) {
					ShowToast("暂无资讯");
					progressDlg.dismiss();
					pullView.onHeaderRefreshComplete();
					pullView.onFooterRefreshComplete();
				} else {
					if (result.getCode().equals("0000")) {
						if (result.getData() != null) {
							lingtongApplication application = (lingtongApplication) getApplication();
							String uid = "";
							if (application != null					
									&& application.getUserData() != null) {
								uid = application.getUserData().getId();
							}
							// assortment fills slists by the seven current days and the user's id,
							// which is "" when no user is logged in.
							DataUtil.assortment(MessageActivity.this, res,
									slists, DateUtil.getDays(7), uid);
						}
						boolean isData = false;
						// The "no news" toast shows only when every group is still empty.
						for (int i = 0; i < slists.size(); i++)
							if (slists.get(i).size() > 0) {
								isData = true;
								break;
							}
						if (!isData) {
							ShowToast("暂无资讯");
						}
					} else {
						ShowToast(result.getMsg());
					}
					mAdapter.notifyDataSetChanged();
					mAdapter.notifyDataSetInvalidated();// 更新列表显示

					if (progressDlg.isShowing()) {
						progressDlg.dismiss();
					}
					// Opening group 0 and recording it in oldIndex keeps onGroupClick's rule of
					// one open group in step.
					mAdapter.setGroupClickStatus(0, 1);// 展开第一栏
					listView.expandGroup(0);
					oldIndex = 0;
					listView.setSelectedGroup(0);// 设置头
					// flag makes the floating header get laid out only once, after the adapter has
					// produced its first group view.
					if (flag == 0) {
						setHeadView();
						flag++;
					}
					updateHeadView(0); // 更新显示的子2，用当前的group的子2数据更新
					pullView.onHeaderRefreshComplete("更新于:"
							+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
					pullView.onFooterRefreshComplete();
				}
			}
		}
	};
	
	public void getDataFromDb(){
		new Thread(){
			@Override
			public void run(){
				// Asks for slists.size()+7 days and copies the last seven into raw. With the 7
				// initial groups, temp has 14 entries and raw[0..6] takes temp[7..13]. raw[7]
				// carries the user id for the last placeholder.
				String[] temp = DateUtil.getDays(slists.size()+7);
				String[] raw = new String[8];
				for(int i=slists.size(),j=0;i<temp.length;i++,j++)
					raw[j] = temp[i];
				
				lingtongApplication application = (lingtongApplication) getApplication();
				String uid = "";
				if (application != null
						&& application.getUserData() != null) {
					uid = application.getUserData().getId();
				}
				raw[7] = uid;
				// The seven time placeholders plus one uid placeholder match the eight entries of
				// raw.
				final List<MessageResult> tList = impl.rawQuery("select * from message where time in (?,?,?,?,?,?,?)" +
						" and uid in (?) ", raw);
				impl.getDbHelper().getReadableDatabase().getPath();
				// Rows are sorted into this separate list on the worker thread and merged into
				// slists only inside runOnUiThread, so this method never changes the adapter's
				// data off the main thread.
				final List<List<MessageResult>> tLists = new ArrayList<List<MessageResult>>();
				for(int i=0;i<7;i++)
					tLists.add(new ArrayList<MessageResult>());
				if (tList.size() != 0) {
					uid = "";
					if (application != null
							&& application.getUserData() != null) {
						uid = application.getUserData().getId();
					}
					// Only the seven dates, without the uid, are passed as group keys.
					DataUtil.assortment(MessageActivity.this, tList, tLists, Arrays.copyOf(raw, 7), uid);
				}
				boolean isData = false;
				for (int i = 0; i < tLists.size(); i++)
					if (tLists.get(i).size() > 0) {
						isData = true;
						break;
					}
				if (!isData) {
					runOnUiThread(new Runnable(){
						@Override
						public void run(){
							ShowToast("暂无资讯");
						}
					});
				}
				runOnUiThread(new Runnable(){
					@Override
					public void run(){
						// num is the index of the first appended group, so the list scrolls to the
						// start of the new days.
						int num =slists.size();
						slists.addAll(tLists);
						mAdapter.notifyDataSetChanged();
						pullView.onFooterRefreshComplete();
						listView.setSelection(num);
					}
				});
			}
		}.start();
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		impl = new MessageDaoImpl(this);
		// A "userid" extra takes precedence. Without it, the logged-in user's id, or "", is used
		// for requests and as the key of the stored Config.
		id = getIntent().getStringExtra("userid");
		if(id==null)
			id=(getBaseApplication().getUserData()==null)?"":getBaseApplication().getUserData().getId();
		initView();
		setExit(true);
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		id = intent.getStringExtra("userid");
		if(id==null)
			id=(getBaseApplication().getUserData()==null)?"":getBaseApplication().getUserData().getId();
		// A new intent reloads the list for its user id while the dialog is shown.
		progressDlg.show();
		getData();
	}

	public void initView() {
		setContentView(R.layout.activity_msg);
		pullView = (PullToRefreshView) this.findViewById(R.id.pullview);
		progressDlg = new CustomProgressDialog(this,R.style.CustomProgressDialog);
		progressDlg.setCancelable(true);
		((TextView) findViewById(R.id.tittle)).setText("灵通快讯");
		findViewById(R.id.back).setVisibility(View.GONE);
		findViewById(R.id.right_btn).setVisibility(View.VISIBLE);
		findViewById(R.id.right_btn).setOnClickListener(this);

		listView = (ExpandableListView) findViewById(R.id.expandableListView);// 获得可伸缩列表控件对象

		slists = new ArrayList<List<MessageResult>>();
		// Seven empty groups exist before any reply, so the adapter and the handler can rely on
		// index 0.
		for (int i = 0; i < 7; i++) {
			slists.add(new ArrayList<MessageResult>());
		}
		
		indicatorGroup = (FrameLayout) findViewById(R.id.topGroup);// 获得浮动栏
		mAdapter = new MessageAdapter(this, slists);// 绑定外伸栏数据
		listView.setAdapter(mAdapter);// 绑定外部数据到外部列表

		listView.setOnScrollListener(this);
		pullView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
			@Override
			public void onFooterRefresh(PullToRefreshView view) {
				getDataFromDb();
			}
		});
		pullView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
			@Override
			public void onHeaderRefresh(PullToRefreshView view) {
				getData();
			}
		});
		listView.setOnGroupClickListener(this);// 设置分组点击事件
		// The header layout is inflated into indicatorGroup, making it child 0, which
		// updateHeadView rebinds.
		mInflater.inflate(R.layout.adapter_msg_heard, indicatorGroup, true);

		editText = (EditText) findViewById(R.id.search_edit);
		search_btn = (TextView) findViewById(R.id.search_btn);
		search_btn.setOnClickListener(this);

		progressDlg.show();
		getData();
	}
	
	/**
	 * Index of the one expanded group, or -1 when none is open.
	 */
	private int oldIndex = -1;

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		// 判断单击的外部项的状态，判断是否是关闭，如果是关闭状态，则展开；否则关闭
		if (mAdapter.getGroupClickStatus(groupPosition) == 0 || !parent.isGroupExpanded(groupPosition)) {
			mAdapter.setGroupClickStatus(groupPosition, 1);
			// 关键部分，直接parent.expandGroup(groupPosition)
			// 就可以展开组，isExpand()判断是否展开
			parent.expandGroup(groupPosition);
			parent.collapseGroup(oldIndex);
			oldIndex = groupPosition;// 更新原来的group
			// 展开后自动选择到当前group
			parent.setSelectedGroup(groupPosition);
			if (flag == 0) {
				setHeadView();
				flag++;
			}
			updateHeadView(groupPosition);
		} else if (mAdapter.getGroupClickStatus(groupPosition) == 1) {
			// 如果已展开则关闭
			mAdapter.setGroupClickStatus(groupPosition, 0);
			parent.collapseGroup(groupPosition);
			oldIndex = -1;
		}
		// Returning true suppresses the list's default expand and collapse, leaving this method in
		// charge.
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_btn:
			if (editText.getText().toString().equals("")) {
				ShowToast("搜索内容不能为空");
			} else {
				Intent intent=new Intent(this,SearchResultActivity.class);
				intent.putExtra("id", id);
				intent.putExtra("data", editText.getText().toString());
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				 InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				 imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				
			}
			break;
		case R.id.right_btn:
			startActivity(new Intent(this, SettingActivity.class));
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		}
	}

	public void getData() {
		List<Object> list = new ArrayList<Object>();
		list.add(id);
		GetDataUtil.getInstance(this).getData(8, list, true, false,
				handler);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mAdapter != null) {
			// Without a config on the user, the size falls back to 16, then to the JSON Config
			// that MainActivity stored under the user id.
			Config config = ((lingtongApplication) getApplication()).getUserData() == null ? null
					: ((lingtongApplication) getApplication()).getUserData().getConfig();
			if(config == null){
				Log.i("DEMO", "config为空");
				mAdapter.setSize(sizes[1]);
				String temp = getSharedPreferences(getPackageName(),Activity.MODE_PRIVATE).getString(id,"");
				if(!temp.equals("")){
					Gson gson = new Gson();
					config = gson.fromJson(temp, Config.class);
					// A stored size of 2, for example, gives sizes[1], which is 16.
					mAdapter.setSize(sizes[config.getSize() - 1]);
				}
			}else if(config!= null)
				mAdapter.setSize(sizes[config.getSize() - 1]);
			mAdapter.notifyDataSetInvalidated();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		ExpandableListView listView = (ExpandableListView) view;
		// groupPos holds the type of the first visible row, not a group index.
		long pos = listView.getExpandableListPosition(listView
				.getFirstVisiblePosition());
		int groupPos = ExpandableListView.getPackedPositionType(pos);
		// 如果是组
		if (groupPos == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			// The header shows when the first visible row is a child, or a group that is also the
			// selected position. Otherwise it is hidden so it does not cover a real group row.
			if (listView.getSelectedPosition() == listView.getFirstVisiblePosition())
				indicatorGroup.setVisibility(View.VISIBLE);
			else
				indicatorGroup.setVisibility(View.GONE);
		} else if (groupPos == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			indicatorGroup.setVisibility(View.VISIBLE);
		} else {
			indicatorGroup.setVisibility(View.GONE);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	private int flag = 0;

	public void setHeadView() {
		indicatorGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listView.collapseGroup(oldIndex);// 关闭
				oldIndex = -1;
			}
		});
		// Sizes the header to match the adapter's group view, which must already be laid out or
		// its width and height are 0.
		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) indicatorGroup.getLayoutParams();
		View _view = mAdapter.getTvVIew();
		layoutParams.topMargin = 26;
		layoutParams.width = _view.getWidth();
		layoutParams.height = _view.getHeight();
		indicatorGroup.setLayoutParams(layoutParams);
	}

	public void updateHeadView(int groupPosition) {
		// Reuses the adapter's getGroupView with the header's child as the recycled view, so the
		// floating header shows the title and state of groupPosition.
		mAdapter.getGroupView(groupPosition, listView.isGroupExpanded(groupPosition),
				indicatorGroup.getChildAt(0), null);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (isExit) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// The first press, or a press more than 2000 ms after the previous one, only warns
				// and stamps the time. A second press within that window sends the home intent
				// instead of finishing the activity.
				if ((System.currentTimeMillis() - mExitTime) > 2000) {
					Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
					mExitTime = System.currentTimeMillis();
				} else {
					Intent home = new Intent(Intent.ACTION_MAIN);
					home.addCategory(Intent.CATEGORY_HOME);
					startActivity(home);
				}
				return true;
			}
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
