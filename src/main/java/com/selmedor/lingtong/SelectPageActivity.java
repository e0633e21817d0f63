/*
 * Lets the user pick news channels to subscribe to. On start it fetches divisions and channels
 * from the server, shows divisions on the left list and channels as checkboxes on the right, and
 * posts the picked channel names back. Tapping a division filters the full cateList, the search
 * button filters it by substring, and scrolling to the bottom of the unfiltered list appends more
 * channels from cateList into partList, with index counting how many are shown. Checkbox state
 * lives in checkState keyed by channel id, so it survives row reuse and refiltering. Saving joins
 * the checked names with "{_}", posts them with the user id, and on code "0000" opens
 * MessageActivity.
 */
package com.selmedor.lingtong;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.priratix.lingtong.R;
import com.selmedor.lingtong.model.Cate;
import com.selmedor.lingtong.model.Division;
import com.selmedor.lingtong.model.Region;
import com.selmedor.lingtong.util.HttpUtils;
import com.selmedor.lingtong.view.CustomProgressDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.Header;

public class SelectPageActivity extends Activity {
	
	private Button back;
	private ListView typeList;
	private ListView contentList;
	private TextView saveBtn;
	
	//类型列表
	private List<Region> divList = null;
	//地区列表
	private List<Division> divsionList = null;
	//频道列表
	private List<Cate> cateList = null;
	//经过优化后的频道list
	private List<Cate> partList = new ArrayList<Cate>();
	//频道id 频道名称的map集合
	private Map<Integer, String> channelName = new HashMap<Integer, String>();
	
	//储存频道Id的选中状态
	private HashMap<Integer, Boolean> checkState = new HashMap<Integer, Boolean>();
	
	//搜索框
	private EditText searchEdit;
	private ImageButton searchBtn;
	
	/**
	 * Shows divsionList once the division request succeeds; its selected row is redrawn from the
	 * division click handler.
	 */
	private TypeAdapter typeAdapter = new TypeAdapter();
	/**
	 * TypeAdapter shows its division list while this is false and its region list while it is
	 * true.
	 */
	private Boolean flag = false;
	
	/**
	 * division_id holds the id of the last division tapped other than row 0, and is compared with
	 * each channel's division id when filtering.
	 */
	private Integer division_id,region_id;
	/**
	 * True while the channel list shows search results; it turns scroll loading off and is reset
	 * by a division tap.
	 */
	private boolean isSearch;
	/**
	 * Number of channels from cateList already in the paged list, or the full size when everything
	 * is shown; scrollDowndata resumes from here.
	 */
	private int index;
	
	private ProgressDialog dialog;
	/**
	 * Shared by the startup requests, search and save; the save handler replaces it with a new
	 * instance, which later searches then reuse.
	 */
	private CustomProgressDialog customProgressDialog;
	private ContentAdapter contentAdapter = new ContentAdapter();
	private Integer checkNum;
	
	private static final String TAG = "SelectPageActivity";
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onStart() {
		super.onStart();
		searchEdit = (EditText) findViewById(R.id.searchcontent);
		// Both fetches below are guarded by null checks, so onStart repeats each one until its
		// list has loaded; only the division fetch shows this dialog and only the channel
		// callbacks dismiss it.
		customProgressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialog);
		//获得地域数据
		if(divsionList == null) {
			customProgressDialog.setCancelable(true);
			customProgressDialog.show();
			HttpUtils.post(SelectPageActivity.this, "http://api.example/Admin/index.php/Api/getDivisionList", null,new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int arg0, Header[] arg1, byte[] responseBody) {
					try {
						// The response carries a "code" string and a "data" JSON array; only code
						// "0000" is treated as success.
						JSONObject jsobj = JSON.parseObject(new String(responseBody));
						String s = jsobj.getString("data");
						if("0000".equals(jsobj.get("code"))) {
							divsionList = JSON.parseArray(s, Division.class);
							// Row 0 is a "全部" entry with a null id, which is why the division
							// click handler treats position 0 as all channels and never reads its
							// id.
							divsionList.add(0, new Division(null, "全部"));
							typeAdapter.setDevisionItems(divsionList);
							typeList.setAdapter(typeAdapter);
							typeAdapter.notifyDataSetChanged();
						}else {
							Toast.makeText(SelectPageActivity.this, "网络请求错误，请稍后再试", Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(SelectPageActivity.this, "网络请求错误，请稍后再试", Toast.LENGTH_LONG).show();
					}
				}
				
				@Override
				public void onFailure(int arg0, Header[] arg1, byte[] arg2,Throwable arg3) {
					Toast.makeText(SelectPageActivity.this, "网络错误", Toast.LENGTH_LONG).show();
				}
			});
		}
		if(cateList == null) {
			HttpUtils.post(SelectPageActivity.this, "http://api.example/Admin/index.php/Api/getCateList", null,new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int arg0, Header[] arg1, byte[] responseBody) {
					try {
						JSONObject jsobj = JSON.parseObject(new String(responseBody));
						String s = jsobj.getString("data");
						if("0000".equals(jsobj.get("code"))) {
							cateList = JSON.parseArray(s, Cate.class);
							// With more than 20 channels the first 21 (indexes 0 to 20) go into
							// partList and index becomes 21; for example 50 channels give 21 rows
							// at first.
							if(cateList.size()>20) {
								int i ;
								for(i = 0 ; i < 21 ; i++) {
									partList.add(cateList.get(i));
								}
								index = i;
								contentAdapter.setDevisionItems(partList);
							}else {
								// With index equal to the size, reaching the bottom only shows the
								// no-more-data toast.
								index = cateList.size();
								contentAdapter.setDevisionItems(cateList);
							}
							contentList.setAdapter(contentAdapter);
							contentAdapter.notifyDataSetChanged();
							// The shared progress dialog is dismissed once channels load with code
							// "0000" or the request fails.
							customProgressDialog.dismiss();
						}else {
							Toast.makeText(SelectPageActivity.this, "网络请求错误，请稍后再试", Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(SelectPageActivity.this, "网络错误", Toast.LENGTH_LONG).show();
					}
				}
				@Override
				public void onFailure(int arg0, Header[] arg1, byte[] arg2,Throwable arg3) {
					Toast.makeText(SelectPageActivity.this, "网络错误", Toast.LENGTH_LONG).show();
					customProgressDialog.dismiss();
				}
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_page);
		
		back = (Button) findViewById(R.id.back);
		typeList = (ListView) findViewById(R.id.typeList);
		contentList = (ListView) findViewById(R.id.contentList);
		saveBtn = (TextView) findViewById(R.id.saveBtn);
		
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		/**
		 * type列表点击事件，如果点击不是第一个，则更新division_id，第一个表示请求全部的频道
		 */
		typeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 means all channels. division_id keeps its previous value.
				if(position != 0) {
					// divsionList is shown in order, so the tapped position maps straight to its
					// division.
					division_id = divsionList.get(position).getId();
				}
				typeAdapter.setSelectedPosition(position);
				typeAdapter.notifyDataSetChanged();
				isSearch = false;
				// Neither the filtered list nor cateList is partList, so after a division tap
				// scroll loading only runs once index has reached the full size.
				List<Cate> cates = new ArrayList<Cate>();
				if(cateList != null) {
					if(position != 0) {
						for(Cate cate:cateList) {
							if(division_id.equals(cate.getDivision_id())) {
								cates.add(cate);
							}
						}
					}else {
						cates = cateList;
					}
				}
				contentAdapter.setDevisionItems(cates);
				contentAdapter.notifyDataSetChanged();
			}
		});
		
		//频道内容列表的点击事件
		contentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// A row tap changes nothing; checkState changes only through the checkbox listener
				// set in ContentAdapter.getView.
				CheckBox box = (CheckBox) view.findViewById(R.id.checkview);
			}
		});
		
		saveBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				// A fresh dialog replaces the shared field before the checks, and every branch
				// below dismisses it.
				customProgressDialog = new CustomProgressDialog(SelectPageActivity.this, R.style.CustomProgressDialog);
				customProgressDialog.setCancelable(true);
				customProgressDialog.show();
				
				// checkState only holds checked ids because unchecking removes the key, so its
				// size is the number of checked channels; none or more than 15 blocks saving.
				if(checkState.size() > 15){
					Toast.makeText(SelectPageActivity.this, "试用期只能订阅15个频道", Toast.LENGTH_LONG).show();
					customProgressDialog.dismiss();
				}else if (checkState.size() == 0) {
					Toast.makeText(SelectPageActivity.this, "请选择频道", Toast.LENGTH_LONG).show();
					customProgressDialog.dismiss();
				}else {
					String id = null;
					// If reading the user from the application throws, for instance when no
					// UserData is set, the static uid is used instead.
					try {
						lingtongApplication app = (lingtongApplication) getApplication();
						id = app.getUserData().getId();
					} catch (Exception e) {
						e.printStackTrace();
						id = lingtongApplication.uid;
					}
					if("".equals(id) || id == null) {
						Toast.makeText(SelectPageActivity.this, "保存出错，请联系客服",Toast.LENGTH_LONG).show();
						customProgressDialog.dismiss();
					}else {
						Log.i("DEMO", "save id ==== "+id);
						// Each checked id is looked up across the whole cateList and its name
						// appended with "{_}"; checked channels A and B give "A{_}B{_}". Order
						// follows HashMap iteration, not display order.
						Iterator<Entry<Integer, Boolean>> iterator = checkState.entrySet().iterator();
						StringBuffer channel = new StringBuffer();
						while (iterator.hasNext()) {
							Entry<Integer, Boolean> set = iterator.next();
							for(Cate ca:cateList) {
								if(ca.getId().equals(set.getKey())) {
									channel.append(ca.getCate());
									channel.append("{_}");
								}
							}
						}
						String chan = null;
						try {
							// Drops the trailing three-character separator, turning "A{_}B{_}"
							// into "A{_}B"; if no name was appended the length is 0, substring
							// throws, and the catch below reports it and stops.
							chan = channel.substring(0, channel.length()-3);
						} catch (Exception e) {
							Toast.makeText(SelectPageActivity.this, "保存出错，请联系客服"+e.getMessage(), Toast.LENGTH_LONG).show();
							customProgressDialog.dismiss();
							return;
						}
						RequestParams params = new RequestParams();
						params.put("id", id);
						params.put("key", "channel");
						params.put("channel", chan);
						HttpUtils.post(SelectPageActivity.this, "http://api.example/Admin/index.php/Api/saveConfig", params, new AsyncHttpResponseHandler() {
							@Override
							public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
								Toast.makeText(SelectPageActivity.this, "服务端出错", Toast.LENGTH_LONG).show();
								customProgressDialog.dismiss();
							}
							@Override
							public void onSuccess(int arg0, Header[] arg1, byte[] responseBody) {
								// A null parse result or a code other than "0000" shows the error
								// toast and stays on this page.
								JSONObject jobj  =JSON.parseObject(new String(responseBody));
								customProgressDialog.dismiss();
								if(jobj != null) {
									String code = jobj.getString("code");
									if("0000".equals(code)) {
										Toast.makeText(SelectPageActivity.this, "保存成功", Toast.LENGTH_LONG).show();
									}else {
										Toast.makeText(SelectPageActivity.this, "保存出错", Toast.LENGTH_LONG).show();
										return;
									}
								}else {
									Toast.makeText(SelectPageActivity.this, "保存出错", Toast.LENGTH_LONG).show();
									return;
								}
								// Only a save answered with code "0000" goes on to MessageActivity.
								Intent intent = new Intent(SelectPageActivity.this, MessageActivity.class);
								startActivity(intent);
								finish();
							}
						});
					}
				}
			}
		});
		
		searchBtn = (ImageButton) findViewById(R.id.search_btn);
		searchBtn.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View arg0) {
				// Uses whichever dialog the field holds now, which may be the one made by the last
				// save.
				customProgressDialog.setCancelable(true);
				customProgressDialog.show();
				//点击搜索的时候关闭上拉加载
				String searchText = searchEdit.getText().toString();
				// Blank or whitespace-only text, or no channels loaded yet, does nothing. Matching is a
				// plain contains() on the untrimmed text over all channels.
				if(searchText != null && !"".equals(searchText.trim()) && cateList != null) {
					List<Cate> cates = new ArrayList<Cate>();
					for(Cate cate : cateList) {
						if(cate.getCate().contains(searchText)) {
							cates.add(cate);
						}
					}
					if(cates.size() == 0) {
						Toast.makeText(SelectPageActivity.this, "没有搜索到相关内容", Toast.LENGTH_LONG).show();
					}
					// Set even when nothing matched, so scroll loading stays off until a division
					// is tapped.
					isSearch = true;
					contentAdapter.setDevisionItems(cates);
					contentAdapter.notifyDataSetChanged();
				}
				customProgressDialog.dismiss();
			}
		});
		
		contentList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loads more only when scrolling stops on the last row of the paged list, not on search
				// results, a division's list or the whole list; once all are loaded it says so.
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !isSearch
						&& (contentAdapter.getDevisionItems() == partList || index >= cateList.size())) {
					// Loads only when the last row is visible; with 21 rows the last visible
					// position must be 20.
					if(view.getLastVisiblePosition() == view.getCount()-1) {
						//滚动到底部进行处理，执行加载数据的逻辑
						this.scrollDowndata(index);
					}
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
			
			// Copies the next slice of cateList into partList starting at the given index and
			// stores the new end in the activity's index field.
			private void scrollDowndata(int index) {
				int size = cateList.size();
				if(index < size) {
					int statIndex;
					// More than 10 remaining adds 9 channels, otherwise all the rest. With 50
					// channels: 21 becomes 30, then 39, then 48; at 48 only 2 remain, so 48 and 49
					// are added and index becomes 50, after which the next call toasts.
					if((size - index) > 10) {
						Log.i(TAG, "size ==="+size);
						for(statIndex=index; statIndex < index+9; statIndex++) {
							Log.i(TAG, "index =="+statIndex);
							partList.add(cateList.get(statIndex));
						}
						// After the loop statIndex equals index plus 9, the first channel not yet
						// added.
						SelectPageActivity.this.index = statIndex;
					}else {
						int endIndex = size;
						for(statIndex = index ; statIndex<endIndex;statIndex++) {
							partList.add(cateList.get(statIndex));
						}
						SelectPageActivity.this.index = size;
					}
					// Rebinds the adapter to partList with the channels added.
					contentAdapter.setDevisionItems(partList);
					contentAdapter.notifyDataSetChanged();
				}else {
					Toast.makeText(SelectPageActivity.this, "没有数据了", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * 频道内容列表
	 */
	class ContentAdapter extends BaseAdapter{
		
		/**
		 * 频道列表
		 */
		private List<Cate> devisionItems;
		
		/**
		 * 选择的位置
		 */
		private int selectedPosition = 0;
	
		public List<Cate> getDevisionItems() {
			return devisionItems;
		}

		public int getSelectedPosition() {
			return selectedPosition;
		}

		public void setSelectedPosition(int selectedPosition) {
			this.selectedPosition = selectedPosition;
		}

		public void setDevisionItems(List<Cate> devisionItems) {
			this.devisionItems = devisionItems;
		}

		/**
		 * devisionItems must be set first; the adapter is only attached to the list after
		 * setDevisionItems in the channel callback.
		 */
		@Override
		public int getCount() {
			return devisionItems.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Overwritten on every row bound, so it holds the position of the row bound most
			// recently.
			selectedPosition = position;
			ViewHolder viewHolder =null;
			
			View view;
			// Rows are inflated once and then recycled; the holder caches the checkbox so
			// findViewById runs only on inflation.
			if(convertView == null){
				viewHolder = new ViewHolder();
				view = getLayoutInflater().inflate(R.layout.activity_checkview, null);
				viewHolder.checkBox = (CheckBox) view.findViewById(R.id.checkview);
				view.setTag(viewHolder);
			}else{
				view = convertView;
				viewHolder = (ViewHolder) view.getTag();
			}
			
			Integer cid = devisionItems.get(position).getId();
			// The tag carries the channel id of the row bound now, so a recycled checkbox's
			// listener reads the right id.
			viewHolder.checkBox.setTag(cid.toString());//设置checkbox的tag
			
			//根据映射集合是否有回到true
			if(checkState !=null && checkState.containsKey(cid)){
				viewHolder.checkBox.setChecked(checkState.get(cid));
			}else{
				//任何一个new出来的对象都有默认值，但不一定是我们所希望的值
				//setChecked接收的是一个boolean类型的数据
				viewHolder.checkBox.setChecked(false);
			}
			
			
			// Checking puts the id with true and unchecking removes it, so the map never holds
			// false and its size counts selections.
			viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					int channelId = Integer.parseInt(buttonView.getTag().toString());
					if(isChecked){
						checkState.put(channelId, isChecked);
						String channel = devisionItems.get(getSelectedPosition()).getCate();
					}else{
						checkState.remove(channelId);
					}
				}
			});
			viewHolder.checkBox.setText(devisionItems.get(position).getCate());
			return view;
		}
	}
	
	/**
	 * 左侧类型的列表
	 */
	class TypeAdapter extends BaseAdapter {

		/**
		 * 左侧类型的列表
		 */
		private List<Division> devisionItems;
		
		/**
		 * 右侧的列表
		 */
		private List<Region> regionList;
		
		/**
		 * 选择的位置
		 */
		private int selectedPosition = 0;

		public List<Division> getDevisionItems() {
			return devisionItems;
		}

		public void setDevisionItems(List<Division> devisionItems) {
			this.devisionItems = devisionItems;
		}

		public List<Region> getRegionList() {
			return regionList;
		}

		public void setRegionList(List<Region> regionList) {
			this.regionList = regionList;
		}

		/**
		 * A null list gives zero rows, so the left list stays empty until divisions load.
		 */
		@Override
		public int getCount() {
			if(!flag){
				if(devisionItems!=null){
					return devisionItems.size();
				}else{
					return 0;
				}
			}else{
				if(regionList!=null){
					return regionList.size();
				}else{
					return 0;
				}
			}
		}

		public void setSelectedPosition(int selectedPosition) {
			this.selectedPosition = selectedPosition;
		}

		public int getSelectedPosition() {
			return selectedPosition;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if(convertView==null){
				view=getLayoutInflater().inflate(R.layout.activity_view, null);
			}else{
				view=convertView;
			}
			TextView item=(TextView) view.findViewById(R.id.typeview);
			if(!flag){
				item.setTextColor(Color.BLACK);
				item.setText(devisionItems.get(position).getDivision());
			}else{
				// In region mode the last row is drawn in blue.
				if(position==regionList.size()-1){
					item.setTextColor(Color.BLUE);
				}else{
					item.setTextColor(Color.BLACK);
				}
				item.setText(regionList.get(position).getRegion());
			}
			// The selected row gets the viewbg marker on its right and every other row viewbgno;
			// selectedPosition starts at 0, the "全部" row.
			if(position == selectedPosition){
				Drawable right=getResources().getDrawable(R.drawable.viewbg);
				right.setBounds(0, 0, right.getMinimumWidth(), right.getMinimumHeight());
				item.setCompoundDrawables(null, null, right, null);
			}
			else{
				Drawable right=getResources().getDrawable(R.drawable.viewbgno);
				right.setBounds(0, 0, right.getMinimumWidth(), right.getMinimumHeight());
				item.setCompoundDrawables(null, null, right, null);
			}
			return view;
		}
	}
	

	/**
	 * 在holder里声明为全局，在getView（方法里）实例化
	 * 定义控件
	 */
	private class ViewHolder{
		/**
		 * Set once when the row is inflated and reused for every later binding of that row.
		 */
		private CheckBox checkBox;
	}
}
