/*
 * Lets the user pick any number of member types from a server list, and saves the whole selection
 * as one pipe-separated string on every change. onCreateView seeds checkStatus from the type
 * string in UserData, resolves uid, shows a progress dialog and posts getMemberTypeList. The reply
 * fills memberTypes and attaches custAdapter. Each checkbox change updates checkStatus, writes the
 * joined string back into UserData and posts it to setMemberType. Only the keys of checkStatus
 * decide which rows are shown checked.
 */
package com.selmedor.lingtong;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.priratix.lingtong.R;
import com.selmedor.lingtong.model.Customization;
import com.selmedor.lingtong.model.MemberType;
import com.selmedor.lingtong.util.HttpUtils;
import com.selmedor.lingtong.view.CustomProgressDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class CustFragment extends Fragment{
	
	/**
	 * Attached once the type list arrives; the listeners call notifyDataSetChanged on this same
	 * instance.
	 */
	private CustAdapter custAdapter = new CustAdapter();
	private List<Customization> datas = new ArrayList<Customization>();
	private String uid;
	private lingtongApplication app;
	private String userType;
	private CustomProgressDialog customProgressDialog; 
	private ListView listview;
	/**
	 * Starts empty so getCount works before the reply, then is replaced by the server list.
	 */
	private List<MemberType>  memberTypes = new ArrayList<MemberType>();
	/**
	 * Only the keys matter: a type is selected when present, and unchecking removes its key rather
	 * than storing false.
	 */
	private Map<String,Boolean> checkStatus = new HashMap<String,Boolean>();
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		 View view = inflater.inflate(R.layout.customization, null);
		 listview = (ListView)view.findViewById(R.id.contentList);
		 
		 listview.setDivider(null);//去掉listview的分隔线 
		 
		 
		 app = (lingtongApplication)getActivity().getApplication();
		 // Without UserData the bare layout is returned, no list request is made and the list
		 // stays empty.
		 if(app.getUserData() == null){
			 Toast.makeText(getActivity(), "系统出错，请尝试重新登陆", Toast.LENGTH_SHORT).show();
			 return view;
		 }
		 userType = app.getUserData().getType();
		 Log.i("DEMO", "user  type == " + userType);
		 if(userType !=null){
			 // Entries are kept untrimmed and only blank ones are skipped, so "A||B" seeds A and
			 // B, and a trailing pipe adds nothing.
			 String[] types = userType.split("\\|");
			 for(String t : types){
				 Log.i("DEMO", "type == " + t);
				 if(!t.trim().equals(""))
				 checkStatus.put(t, true);
			 }
		 }
		 // UserData is non-null here after the early return, so uid takes its id when that id is
		 // non-empty and otherwise stays null.
		 if(app.getUserData() != null){
			 if(app.getUserData().getId() != null && !"".equals(app.getUserData().getId())){
				   uid = app.getUserData().getId();
			 }
		   }else{
			   //从缓存里面拿用户id
			   SharedPreferences shp = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
			   uid = shp.getString("uid", "");
		   }
		  // Both callbacks dismiss the dialog, so it stays up until the list request finishes
		  // either way; being cancelable lets the user close it sooner.
		  customProgressDialog = new CustomProgressDialog(getActivity(), R.style.CustomProgressDialog);
		  customProgressDialog.setCancelable(true);
		  customProgressDialog.show();
		 //获取用户类型列表
		    HttpUtils.post(getActivity(),"http://api.example/Admin/index.php/Api/getMemberTypeList", null, new AsyncHttpResponseHandler() {
				@Override
				public void onFailure(int arg0, Header[] arg1, byte[] arg2,
						Throwable arg3) {
					if(getActivity() != null)//已离开页面时不提示
						Toast.makeText(getActivity(), "网络错误", Toast.LENGTH_SHORT).show();
					customProgressDialog.dismiss();//取消加载框
					
				}
				@Override
				public void onSuccess(int arg0, Header[] arg1, byte[] responseBody) {
					
					// Unlike the channel list, the reply's code is not checked; whatever the data
					// field parses to becomes memberTypes.
					JSONObject jobj = JSON.parseObject(new String(responseBody));
					memberTypes  = JSON.parseArray(jobj.getString("data"), MemberType.class);
					listview.setAdapter(custAdapter);
					customProgressDialog.dismiss();
							
					}
				});
		    // Tapping a row toggles its checkbox, which runs the listener from getView and so
		    // saves the new selection.
		    listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					//设置选择框状态
					CheckBox checkbox = (CheckBox)view.findViewById(R.id.iscust);
					checkbox.setChecked(!checkbox.isChecked());//点击每行  checkbox 自动选择
					
				}
			});
		return view;
	}
	
	/**
	 * Rows are looked up by position in memberTypes; getItem and getItemId return placeholders.
	 */
	class CustAdapter extends BaseAdapter{
		private CheckBox check = null;
		@Override
		public int getCount() {
			return memberTypes.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder viewHolder;
			if(convertView == null){
				viewHolder = new ViewHolder();
				LayoutInflater layout = LayoutInflater.from(getActivity().getApplicationContext());
				view = layout.inflate(R.layout.customization_view, null);
				viewHolder.checkBox = (CheckBox)view.findViewById(R.id.iscust);
				viewHolder.content = (TextView)view.findViewById(R.id.content);
				view.setTag(viewHolder);
			}else{
				view = convertView;
				viewHolder = (ViewHolder)view.getTag();
			}
			MemberType mtype = memberTypes.get(position);
			viewHolder.content.setText(mtype.getType());
			// The tag holds the type name, so the listener acts on the type the row shows now,
			// even after recycling.
			viewHolder.checkBox.setTag(mtype.getType());
			viewHolder.checkBox.setOnCheckedChangeListener(null);//复用的行：旧监听不因重设状态而发请求
			//设置选择框状态
			if(checkStatus != null && checkStatus.containsKey(mtype.getType())){
				viewHolder.checkBox.setChecked(checkStatus.get(mtype.getType()));
			}else{
				// A type absent from checkStatus is always drawn unchecked; the server list gives
				// no default state.
				viewHolder.checkBox.setChecked(false);
			}
			// Attached after the state is restored, so redrawing a row never sends a request.
			viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					String type = buttonView.getTag().toString();
					if(isChecked){
						// Blank names are never added, but unchecking removes whatever key matches
						// the tag.
						if(type != null && !type.trim().equals("")){
							checkStatus.put(type, true);
						}
					}else{
						 checkStatus.remove(type);
					}
					RequestParams params = new RequestParams();
					params.put("uid", uid);
					//提交用户设置
					String typestr = "";
					// Joins every key with a pipe and drops the last one: keys A and B give "A|B"
					// in HashMap order. With no keys the string stays empty, which clears the
					// selection.
					if(checkStatus.size() > 0){
						StringBuffer buffer = new StringBuffer();
						for (Map.Entry<String, Boolean> entry : checkStatus.entrySet()) {
							buffer.append(entry.getKey());
							buffer.append("|");		
						} 
						if(buffer.length() >1){
							typestr = buffer.substring(0, buffer.length()-1);
						}
					}
					// UserData is updated before the post, so the next onCreateView seeds from
					// this string even if the request fails.
					app.getUserData().setType(typestr);
					Log.i("DEMO", "ssss === " + typestr);
					params.put("type", typestr);
					// Redraws the rows from checkStatus now, and both callbacks redraw again
					// whatever the result.
					custAdapter.notifyDataSetChanged();
					HttpUtils.post(getActivity(), "http://api.example/Admin/index.php/Api/setMemberType", params,new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
							custAdapter.notifyDataSetChanged();
						}
						@Override
						public void onFailure(int arg0, Header[] arg1, byte[] arg2,
								Throwable arg3) {
							custAdapter.notifyDataSetChanged();
						}
					});
				}
			});
			
			 
			return view;
		}
		
	}

	
	/**
	 * Caches a row's text and checkbox so that recycled rows skip findViewById.
	 */
	private class ViewHolder{
		private TextView  content;
		private CheckBox checkBox;
	}
	
}
