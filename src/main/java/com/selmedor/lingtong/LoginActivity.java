/*
 * Logs a user in with name, password and device id, stores the result in the application, then
 * opens the message screen or channel selection. initView ends with getLogin, which refills the
 * fields from saved credentials and logs in at once if both are present. login validates through
 * check, then GetDataUtil request 1 hands a Result<UserData> to a Handler. On code "0000" the
 * saved font config is merged in, the credentials are saved, and the next screen depends on
 * whether the server config lists channels. saveLogin and getLogin share the package-named
 * preferences under uname, pass and uid.
 */
package com.selmedor.lingtong;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.priratix.lingtong.R;
import com.selmedor.lingtong.model.Config;
import com.selmedor.lingtong.model.Result;
import com.selmedor.lingtong.model.UserData;
import com.selmedor.lingtong.util.GetDataUtil;
import com.selmedor.lingtong.util.MessageDaoImpl;

import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends BaseActivity {
	private EditText uname;
	private EditText password;
	private Button login_btn;
	private Button register_btn;
	private TextView title;
	private List<String> channel;
	private ImageView back;
	private static final String TAG = "LoginActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initView();
	}
	private void initView() {
		uname = (EditText)  findViewById(R.id.uname_edit);
		password = (EditText) findViewById(R.id.password_edit);
		login_btn = (Button) findViewById(R.id.login_btn);
		title = (TextView) findViewById(R.id.tittle);
		title.setText("登录");
		// The activity is the click listener for all three controls, and onClick switches on the
		// view id.
		login_btn.setOnClickListener(this);
		register_btn = (Button) findViewById(R.id.register_btn);
		register_btn.setOnClickListener(this);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		// Called last because it writes into the fields found above and may start a login straight
		// away.
		getLogin();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_btn:
			//清空消息表
			new MessageDaoImpl(LoginActivity.this).execSql("delete from message", null);
			login();
			break;
		case R.id.register_btn:
			Intent intent = new Intent(this,RegisterActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		case R.id.back:
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			break;
		default:
			break;
		}
	}

	/**
	 * Shows a toast for the first empty field, name before password, and returns true only when
	 * both are non-empty; whitespace counts as filled.
	 */
	public boolean check(){
		boolean valid = false;
		if(uname.getText().toString().equals("")){
			ShowToast("用户名不能为空");
		}else if(password.getText().toString().equals("")){
			ShowToast("密码不能为空");
		}else{
			valid = true;
		}
		return valid;
	}
	
	public void login(){
		if(check()){
			final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
	    	List<Object> list = new ArrayList<Object>();
	    	list.add(uname.getText().toString());
	    	list.add(password.getText().toString());
			// Parameters are positional: name, password, then the device id from TelephonyManager.
			list.add(tm.getDeviceId());
			//链接服务器 check user
			GetDataUtil.getInstance(LoginActivity.this).getData(1, list, true,new Handler(){
    			 public void handleMessage(Message msg) {
    				 @SuppressWarnings("unchecked")
					 Result<UserData> userData = (Result<UserData>)msg.obj;
    				 // Success needs both code "0000" and a data object; anything else goes to the
    				 // else branch.
    				 if(userData.getCode().equals("0000") && userData.getData() != null){
    					 //获取用户信息
    					 UserData data = userData.getData();
    					 // The channel list is read from the server config before setConfig below
    					 // replaces it, so routing uses the server's list.
    					 channel = null;
    					 //获取频道 是否为空
    					 if(data != null){
    						 Config config = data.getConfig();
    						 if(config != null){
    							 channel = config.getChannels();
    						 }
    					 }
    					 //从SharedPreferences取config 字体大小
    					 String temp = "";
    					 //id不为空时读取该id对应的config
    					 String id = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getString("uid", "");
						 // The font config is looked up under the previously saved uid, read
						 // before saveLogin overwrites it. With no saved uid or no entry, a new
						 // Config of size 2 replaces the server one.
						 if(!id.equals("")){
							temp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getString(id, "");
							if(!temp.equals("")){
								Gson gson = new Gson();  
								Config config = gson.fromJson(temp,Config.class);
								data.setConfig(config);
							}else{
								Config config = new Config();
								config.setSize(2);
								data.setConfig(config);
							}
						 }else{
							 Log.i("DEMO", "进入了字体设置");
							 //默认大小为2
							 Config config = new Config();
							 config.setSize(2);
							 data.setConfig(config);
						 }
    					 lingtongApplication application = (lingtongApplication) getApplication();
    					 //将userdata存放在app
    					 application.setUserData(data);
    					 String uid = "";
    					 //存储用户密码 用户id
    					 if(application.getUserData() != null){
    						 uid = application.getUserData().getId();
    					 }
    					 // Saves the fields' current text with the id from UserData, so getLogin
    					 // can repeat this login next time.
    					 saveLogin(uname.getText().toString(), password.getText().toString(),uid);
    					 application.setBuilder(-1);
    					 overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    					 if(channel != null && channel.size() > 0){
    						 startActivity(new Intent(LoginActivity.this, MessageActivity.class));
    					 }else{
    						 Toast.makeText(LoginActivity.this, "请先订阅频道", Toast.LENGTH_SHORT).show();
    						 startActivity(new Intent(LoginActivity.this, SelectPageActivity.class));
    					 }
    				 }else{
    					 // Any failure other than code 0001 wipes the saved credentials so
    					 // getLogin will not retry them, while 0001 keeps them.
    					 if(!userData.getCode().equals("0001")){
        					 saveLogin("", "", "");
        				 }
    					 ShowToast(userData.getMsg());
    				 }
				}
    		 });
		}
	}
	/**
	 * 检查频道
	 */
	public boolean isCheckChannle(String id){
	   // Returns true only when the preferences file named by the id plus _cateConfig holds a
	   // non-empty Mychannels string.
	   String mychannel =  getSharedPreferences(id+"_cateConfig", Context.MODE_PRIVATE).getString("Mychannels", null);
       if (mychannel == null||"".equals(mychannel)){
           return false;
       }else{
           return true;
       }
   }
	/**
	 * 保存用户信息
	 * @param uname 账号
	 * @param pass 密码
	 */
	public void saveLogin(String uname,String pass,String uid){
		// Writes synchronously with commit, and passing empty strings clears the saved login.
		SharedPreferences sp=getSharedPreferences(getPackageName(), MODE_PRIVATE);
		SharedPreferences.Editor editor=sp.edit();
		editor.putString("uname", uname);
		editor.putString("pass", pass);
		editor.putString("uid", uid);
		editor.commit();
	}
	/**
	 * 登录信息
	 */
	public void getLogin(){
		String uname = getSharedPreferences(getPackageName(), MODE_PRIVATE).getString("uname", "");
		String pass = getSharedPreferences(getPackageName(), MODE_PRIVATE).getString("pass", "");
		// Auto-login needs both values; if either is empty the fields stay blank and nothing is
		// sent.
		if (!(uname.equals("") || pass.equals("")) ) {
			this.uname.setText(uname);
			this.password.setText(pass);
			// Runs from onCreate, so saved credentials start a request as soon as the screen
			// opens, without clearing the message table as the button does.
			login();
		}
		
	}
}
