/*
 * Base screen class with a short-toast helper, typed access to lingtongApplication, and an empty
 * onClick that subclasses override when they register themselves as the listener. After
 * setExit(true), back must be pressed twice within two seconds to exit.
 */
package com.selmedor.lingtong;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

/**
 * 界面基类：提示、应用对象、双击返回退出
 */
public class BaseActivity extends Activity implements View.OnClickListener {

	/** 是否双击返回退出 */
	protected boolean isExit;
	/** 上次按返回的时间 */
	protected long mExitTime;

	public void ShowToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	public lingtongApplication getBaseApplication() {
		return (lingtongApplication) getApplication();
	}

	public void setExit(boolean isExit) {
		this.isExit = isExit;
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (isExit && keyCode == KeyEvent.KEYCODE_BACK) {
			// mExitTime starts at 0, so the first press always shows the hint and records the
			// time.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				ShowToast("再按一次退出程序");
				mExitTime = System.currentTimeMillis();
			} else {
				getBaseApplication().exitApp();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
