/*
 * Splash screen that shows the welcome image as the whole window, then after 2 seconds opens
 * MainActivity, finishes itself and slides in from the right.
 */
package com.selmedor.lingtong;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.ImageView;

import com.priratix.lingtong.R;

/**
 * 启动界面
 * 
 */
public class StartActivity extends BaseActivity {

	private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			startActivity(new Intent(StartActivity.this,MainActivity.class));
			finish();
			overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, or the window feature cannot be requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		ImageView startImage = new ImageView(this);
		startImage.setBackgroundResource(R.drawable.welcome);
		setContentView(startImage);
		handler.sendEmptyMessageDelayed(0,2000);
	}
}
