/*
 * Shows the channel list for the current user as rows with checkboxes, and sends a subscribe or
 * cancel request each time a row's checkbox changes. onCreateView reads the user id from the
 * application's UserData and posts it to getChannel. Only when the reply's code is "0000" does it
 * parse the data array into mychannels and attach ListAdapter. Tapping a row toggles its checkbox,
 * which fires the listener set in getView. checkStaus keeps the choices made in this fragment by
 * channel name, so recycled rows show the latest choice rather than the status the server first
 * sent.
 */
package com.selmedor.lingtong;

import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.selmedor.lingtong.model.MyChannel;
import com.selmedor.lingtong.model.UserData;
import com.selmedor.lingtong.util.HttpUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class ChannelFragment extends Fragment {
    private static final String TAG = "ChannelFragment";
    private ListView listview;
    /**
     * Maps a channel name to the checked state the user last set, and wins over
     * MyChannel.getStatus() when a row is drawn; it is never cleared while the fragment lives.
     */
    private Map<String, Boolean> checkStaus = new HashMap<String, Boolean>();
    /**
     * Set only by a successful getChannel reply, and the adapter is attached right after, so
     * getCount never runs before this list exists.
     */
    private List<MyChannel> mychannels;
    /**
     * Stays null when the application has no UserData, and is then sent as the id in every
     * request.
     */
    private String uid;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.channel, null);
    	listview = (ListView) view.findViewById(R.id.contents);
    	lingtongApplication application = (lingtongApplication)getActivity().getApplication();
		if(application != null){
			UserData userData = application.getUserData();
			if(userData != null){
				uid = userData.getId();
			}
		}
    	listview.setDivider(null);//去掉listview的分隔线 
    	listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Toggling the checkbox instead of handling the click here runs the same listener
				// as a direct tap, so a row click also posts setChannel.
				CheckBox checkbox = (CheckBox)view.findViewById(R.id.checkright);
				checkbox.setChecked(!checkbox.isChecked());//点击每行  checkbox 自动选择
			}
		});
    	RequestParams params = new RequestParams();
    	params.put("id", uid);
    	HttpUtils.post(getActivity(),"http://api.example/Admin/index.php/Api/getChannel",params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
				if(getActivity() != null)//已离开页面时不提示
					Toast.makeText(getActivity(),"网络请求错误" , Toast.LENGTH_LONG).show();
			}
			
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] responseBody) {
				// The body is decoded with the platform default charset before parsing.
				JSONObject obj = JSON.parseObject(new String(responseBody));
				String code = obj.getString("code");
				// Any other code leaves the list without an adapter and shows the user no message.
				if("0000".equals(code)){
					String jsons = obj.getJSONArray("data").toJSONString();
					mychannels = JSON.parseArray(jsons, MyChannel.class);
					listview.setAdapter(new ListAdapter());
				}
			}
		});
        return view;
    }
    
    /**
     * Rows come straight from mychannels by position; getItem and getItemId return placeholders,
     * so nothing should rely on them.
     */
    class ListAdapter extends BaseAdapter{
    	
		@Override
		public int getCount() {
			return mychannels.size();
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
			// The row's views are looked up once and cached in a ViewHolder on the tag, and a
			// recycled convertView reuses that holder.
			if(convertView == null){
				LayoutInflater layout = LayoutInflater.from(getActivity().getApplicationContext());
				viewHolder = new ViewHolder();
				view = layout.inflate(R.layout.channel_view, null);
				viewHolder.checkBox = (CheckBox)view.findViewById(R.id.checkright);
				viewHolder.titleView = (TextView)view.findViewById(R.id.conTitle);
				viewHolder.channNumView = (TextView)view.findViewById(R.id.channelNum);
				view.setTag(viewHolder);
			}else{
				view = convertView;
				viewHolder = (ViewHolder)convertView.getTag();
			}
			MyChannel myChannel = mychannels.get(position);
			viewHolder.checkBox.setTag(myChannel.getChannel());//将频道名字保存到checkbox
			viewHolder.checkBox.setOnCheckedChangeListener(null);//复用的行：旧监听不因重设状态而发请求
			// A choice made here overrides the server status: a channel with status 1 that the
			// user unchecked stays unchecked when it scrolls back into view.
			if(checkStaus != null && checkStaus.containsKey(myChannel.getChannel())){
				viewHolder.checkBox.setChecked(checkStaus.get(myChannel.getChannel()));
			}else{
				viewHolder.checkBox.setChecked(myChannel.getStatus() == 1);
			}
			viewHolder.titleView.setText(myChannel.getChannel());
			// Shows the count plus 10000, so a subscriptionTimes of 25 is displayed as 订阅量:10025.
			viewHolder.channNumView.setText("订阅量:"+(10000+myChannel.getSubscriptionTimes()));//设置订阅量
			// Attached only after setChecked above, so restoring a recycled row's state never
			// posts a request.
			viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Reads the name from the tag rather than myChannel, because the tag always
					// matches the channel the row currently shows.
					final String channName = buttonView.getTag().toString();//获取频道名字
					RequestParams params = new RequestParams();
					params.put("id", uid);
					// Checked sends the name as order and unchecked sends it as cancel, always
					// together with the user id.
					if(isChecked){
						params.put("order", channName);
						// Local state changes before the request, and a failed post does not roll
						// it back, so the box keeps the user's choice.
						checkStaus.put(channName, isChecked);
					}else{
						params.put("cancel", channName);
						checkStaus.put(channName, isChecked);
					}
					HttpUtils.post(getActivity(), "http://api.example/Admin/index.php/Api/setChannel", params, new AsyncHttpResponseHandler() {
						
						@Override
						public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						}
						@Override
						public void onFailure(int arg0, Header[] arg1,byte[] arg2, Throwable arg3) {
							if(getActivity() != null)
								Toast.makeText(getActivity(), "网络错误",Toast.LENGTH_SHORT).show();
						}
					});
				}
			});
			
			return view;
		}
    	
    }
    
    /**
     * Caches a row's views so that recycled rows skip findViewById.
     */
    private class ViewHolder{
		private TextView channNumView;
		private CheckBox checkBox;

		private TextView titleView;
    }
    
}
