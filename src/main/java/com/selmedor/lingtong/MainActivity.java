/*
 * Serves as the portrait home screen: it shows a background image, offers search, login and
 * registration, and turns on double-back exit. initView loads any background saved under "main_bg"
 * in the package-named preferences, then calls getData. getData asks GetDataUtil for the current
 * image address, downloads it through Volley, shows it and saves it to the ImageCache path,
 * recording that path for the next start. The login button either replays credentials stored by
 * saveLogin through login, or opens LoginActivity. A successful login stores the user in
 * lingtongApplication and goes to MessageActivity, or to SelectPageActivity when the server reply
 * lists no channels.
 */
package com.selmedor.lingtong;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.priratix.lingtong.R;
import com.selmedor.lingtong.model.Config;
import com.selmedor.lingtong.model.Result;
import com.selmedor.lingtong.model.SystemData;
import com.selmedor.lingtong.model.UserData;
import com.selmedor.lingtong.util.GetDataUtil;
import com.selmedor.lingtong.util.ImageCache;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity{
	private Button register_btn;
	private EditText search_edit;
	private TextView search_btn;
	private Button login_btn;
	/**
	 * Channel list taken from the server's login reply. login resets and fills it, and it alone
	 * decides which screen follows a successful login.
	 */
	private List<String> channel=null;
	private ImageRequest imageRequest;
	/**
	 * A new queue is created for each image download in getData and kept here so onDestroy can
	 * cancel its requests.
	 */
	private RequestQueue mQueue;
	
    @Override
    protected void onCreate(Bundle savedInstanceState){
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//屏幕竖屏显示
        
        initView();
        setExit(true);//设置双击退出
    }
    
    private void initView(){
    	
    	search_edit=(EditText)findViewById(R.id.search_edit);
    	search_btn=(TextView)findViewById(R.id.search_btn);
    	login_btn=(Button)findViewById(R.id.login_btn);
    	search_btn.setOnClickListener(this);
    	login_btn.setOnClickListener(this);
    	register_btn=(Button)findViewById(R.id.register_btn);
    	register_btn.setOnClickListener(this);
    	
    	//设置背景图片
        String st=getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE).getString("main_bg",null);
        Log.i("DEMO", "st == "+st);
        try{
        	// A null value means no image was ever saved, so the layout's own background stays.
        	// Otherwise the stored file path is loaded into main_bg.
        	if(st==null){
        		Log.i("DEMO", "使用默认的");
        	}else{
        		Log.i("DEMO", "load");
        		ImageCache.getInstance(this).loadImageFile(findViewById(R.id.main_bg), st);
        	}
        	// Runs inside the try, so an exception from the cache load or from the request is only
        	// logged and never stops the screen from opening.
        	getData();
        }catch(Exception e){
        	Log.e("DEMO", e.toString()+"");
        }
    	
    }

    @Override
    protected void onStart(){
    	super.onStart();
    }
    
    public void getData(){
    	final List<Object> list = new ArrayList<Object>();
		list.add("main_image");
		
		getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE).getString("main_bg",null);
		try {
			// The Handler is created on the main thread, so handleMessage and the ImageRequest it
			// queues both start from the UI thread.
			GetDataUtil.getInstance(this).getData( 7, list, true, false,
					new Handler() {
						@Override
						public void handleMessage(Message msg) {//请求数据获得的消息
							// result may be null. s then stays "", and the code check below skips
							// the download.
							Result<SystemData> result = (Result<SystemData>) msg.obj;
							String s="";
							if(result!=null&&result.getData()!=null){
								s=result.getData().getImage();
							}
							
							// path is where the image for address s is cached. saveBitmap writes
							// there and stores it under "main_bg".
							final String path=ImageCache.getInstance(MainActivity.this).getCacheFileName(s);
							String st = getSharedPreferences(getPackageName(),Activity.MODE_PRIVATE).getString("main_bg",null);
							if(result!=null&&result.getCode().equals("0000")){
								// The download runs when no background has been saved yet or when
								// s differs from its cache file name. Zero maximum width and
								// height ask for the bitmap at full size, and RGB_565 uses two
								// bytes per pixel: a 720x1280 image takes about 1.8 MB instead of
								// 3.7 MB with ARGB_8888.
								if(st==null||!(s.equals(path))){
										//开启线程下载
										imageRequest=new ImageRequest(s,new Response.Listener<Bitmap>() {
											@Override
											public void onResponse(Bitmap bitmap){
												Log.i("DEMO", "访问成功");
												// onResponse runs on the main thread, so the
												// background can be set directly. The file write
												// that follows also runs on that thread.
												setBack(bitmap);
												saveBitmap(bitmap,path);
											}
										}, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {
											@Override
											public void onErrorResponse(VolleyError arg0){
												Log.i("Demo","访问失败");
											}
										});
										mQueue = Volley.newRequestQueue(MainActivity.this);

										mQueue.add(imageRequest);
										
								} 
							}
						}
				
			});
		} catch (Exception e) {
			Log.e("DEMO",e.toString() + "");
		}
    }
    
    /**
     * Writes the bitmap as PNG to path, creating missing folders, and records path under "main_bg"
     * only after the file is closed. Any failure is printed and leaves the old preference as it
     * was.
     */
    private void saveBitmap(Bitmap bit,String path){
    	try{
    		File f=new File(path);
    		f.getParentFile().mkdirs();
			FileOutputStream fos = new FileOutputStream(f);
			// PNG is lossless, so the quality argument 90 has no effect.
			bit.compress(Bitmap.CompressFormat.PNG, 90, fos);
			fos.flush();
			fos.close();
			SharedPreferences.Editor editor=getSharedPreferences(getPackageName(),Activity.MODE_PRIVATE).edit();
			editor.putString("main_bg",path);
			editor.commit();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    public void setBack(Bitmap bitmap){//设置背景图片
    	Drawable drawable = new BitmapDrawable(bitmap);
    	findViewById(R.id.main_bg).setBackgroundDrawable(drawable);
    }
    
	@Override
	public void onClick(View v) {
		
        switch (v.getId()) {
            case R.id.search_btn://点击搜索
                // Login counts as done when the "userid" preference is non-empty or the
                // application holds a user with an id. Either one is enough.
                String st=getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE).getString("userid", "");
                UserData userData=getBaseApplication().getUserData();
                if(st.equals("")&&(userData ==null|| userData.getId()==null)){//判断是否登录
                	ShowToast("请先登录");
                }else{//已经登录
					if (search_edit.getText().toString().equals("")) {
						ShowToast("搜索内容不能为空");
					} else {
						//跳转到搜索结果
						Intent intent=new Intent(this,SearchResultActivity.class);
						intent.putExtra("data", search_edit.getText().toString());
						// st is passed as the id extra. It is "" when only the in-memory user made
						// the login check pass.
						intent.putExtra("id", st);
						startActivity(intent);
						
						 overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
						 // Hides the keyboard after starting the search so it is not left open on
						 // return.
						 InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						 imm.hideSoftInputFromWindow(search_edit.getWindowToken(), 0);
					}
                }
                break;
            case R.id.login_btn://登录
            	getLogin();
                break;
            
            case R.id.register_btn://注册
            	startActivity(new Intent(this, RegisterActivity.class));
            	overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            	break;
            	
        }
	}
	
	/**
	 * The values are written with commit, so they are on disk before getLogin next reads "uname"
	 * and "pass". Passing empty strings clears them.
	 */
	public void saveLogin(String uname,String pass,String uid){//保存用户名密码和id
		SharedPreferences.Editor editor = getSharedPreferences(getPackageName(),Activity.MODE_PRIVATE).edit();
        editor.putString("uname",uname);
        editor.putString("pass",pass);
        editor.putString("uid",uid);
        editor.commit();
	}
	
	public void getLogin(){//获取用户名密码
		String _uname = getSharedPreferences(getPackageName(),Activity.MODE_PRIVATE).getString("uname", "");
		String _pass = getSharedPreferences(getPackageName(),Activity.MODE_PRIVATE).getString("pass", "");
		//如果本地保存了用户名和密码  
		if (!_uname.equals("") && !_pass.equals("")) {
			login(_uname,_pass);

			} else {
				startActivity(new Intent(this, LoginActivity.class));
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
	}
	
	/**
	 * Saves bitmap as PNG under the ImageCache file name for url. The img argument is not read.
	 */
	public void writeTo(String url,byte[] img,Bitmap bitmap){
		try{
			String cachename = ImageCache.getInstance(this).getCacheFileName(url);
			File f=new File(cachename);
			f.getParentFile().mkdirs();
			FileOutputStream fos=new FileOutputStream(f);
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
			fos.flush();
			fos.close();
		}catch(Exception e){
			
			e.printStackTrace();
		}
	}
	
	public void login(final String uname,final String pass){
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // The request arguments are passed in the order name, password, device id.
        List<Object> list = new ArrayList<Object>();
        list.add(uname);
        list.add(pass);
        list.add(tm.getDeviceId());//获得终端设备id
        GetDataUtil.getInstance(MainActivity.this).getData( 1, list, true,new Handler(){
             @SuppressWarnings("unchecked")
			@Override
            public void handleMessage(Message msg) {
                 Result<UserData> userData = (Result<UserData>)msg.obj;
                 // Only "0000" with non-null data counts as success. Every other reply takes the
                 // failure branch.
                 if(userData.getCode().equals("0000")&&userData.getData()!=null){//判断消息的状态码
                	 UserData data = userData.getData();
                	 // The server-side channel list is captured here, before the config is
                	 // replaced from local storage below, so navigation follows the server's
                	 // channels.
                	 channel=null;//定义一个存放自定义的所有频道的集合
        			 if (data!=null) {
        				 Config config=data.getConfig();
        				 if (config!=null) {
        					 channel=config.getChannels();
        				 }
        			 }
                	//保存用户数据
                	 String st=getSharedPreferences(getPackageName(),Activity.MODE_PRIVATE).getString("uid", "");
                	 // The saved uid keys a JSON Config in preferences. When the uid or its entry
                	 // is missing, a default Config with size 2 is used, which MessageActivity
                	 // maps to font size 16.
                	 if(!st.equals("")){
         				String temp=getSharedPreferences(getPackageName(),Activity.MODE_PRIVATE).getString(st,"");
         				if(!temp.equals("")){
         					Gson gson=new Gson();
         					Config config= gson.fromJson(temp, Config.class);
         					data.setConfig(config);
         				}else{//如果为空
         					Config config=new Config();
         					config.setSize(2);
         					data.setConfig(config);
         	        	
         				}
         			}else{//如果为空
     					Config config=new Config();
     					config.setSize(2);
     					data.setConfig(config);
     	        	
     				}
                	 lingtongApplication application=(lingtongApplication)getApplication();
                	 application.setUserData(data); //把对象存入application中
                	 
                	 String uid="";//定义uid为空
                	 if(application.getUserData()!=null){
                		 uid=application.getUserData().getId();
                	 }
                	 // Stores the id of the user just set, so the next automatic login and the
                	 // "uid" key stay in step.
                	 saveLogin(uname, pass, uid); 
                	 
                	 application.setBuilder(-1);////设置通知
                	 overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                	 application.getUserData().getConfig().getChannels();//获得application里的Config里的频道集合
    				 if(channel!=null&&channel.size()>0){
    					 startActivity(new Intent(MainActivity.this, MessageActivity.class));
    				 }else{
    					 Toast.makeText(MainActivity.this, "请先订阅频道", Toast.LENGTH_SHORT).show();
    					 startActivity(new Intent(MainActivity.this, SelectPageActivity.class));
    				 }
                }else{
                	// Saved credentials are kept only for code "0001". Any other failure clears
                	// them, so the next tap opens LoginActivity.
                	if(!userData.getCode().equals("0001")){
                		saveLogin("","","");
                	}
                	JPushInterface.stopPush(MainActivity.this);//停止推送
                	ShowToast(userData.getMsg());
                }
            }
            }
        );
	}
	
	
	/**
	 * Returns true only when the "Mychannels" entry in the preferences file named after id plus
	 * "_cateConfig" is non-empty.
	 */
	public boolean isCheckChannle(String id){
    	String mychannel = getSharedPreferences(id+"_cateConfig",Activity.MODE_PRIVATE).getString("Mychannels",null);
    	if(mychannel != null &&!"".equals(mychannel))
    		return true;
    	return false;
    }
	
	@Override
	protected void onDestroy(){
		 super.onDestroy();
		 Log.i("DEMO", "取消请求");
		 if (mQueue!=null) {
			 // Cancels queued requests whose tag is this activity.
			 mQueue.cancelAll(this);
		}
	}
	
    
    
}
