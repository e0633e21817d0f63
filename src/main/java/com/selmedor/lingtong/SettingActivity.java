/*
 * Settings screen that edits the logged-in user's Config in place: font size through a
 * single-choice dialog, push sound through a check box, and a logout that clears the stored login
 * data. save() writes each change immediately as JSON. The channel entry opens
 * ChannelPageActivity.
 */
package com.selmedor.lingtong;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.priratix.lingtong.R;
import com.selmedor.lingtong.model.Config;
import com.selmedor.lingtong.model.UserData;

/**
 * 设置：字体大小、推送声音、推送分类、注销
 */
public class SettingActivity extends BaseActivity {
	private static final String[] SIZES = { "小", "中", "大", "特大" };
	private Config config;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		((TextView) findViewById(R.id.tittle)).setText("设置");
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.font_size).setOnClickListener(this);
		findViewById(R.id.push_classify).setOnClickListener(this);
		findViewById(R.id.cancel_login).setOnClickListener(this);

		UserData user = getBaseApplication().getUserData();
		config = user == null ? null : user.getConfig();
		// Without a user or a stored config, a fresh config with size 2 is used. It is attached to
		// the user when one exists, so later edits reach the shared UserData. With no user, save()
		// writes nothing.
		if (config == null) {
			config = new Config();
			config.setSize(2);
			if (user != null)
				user.setConfig(config);
		}
		CheckBox voice = (CheckBox) findViewById(R.id.slipbuttons);
		// The checked state is set before the listener is attached, so restoring it does not
		// trigger a save.
		voice.setChecked(config.getVoice() == 1);
		voice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				config.setVoice(isChecked ? 1 : 0);
				save();
				if (getBaseApplication().getUserData() != null)
					getBaseApplication().setBuilder(isChecked ? 1 : 0);
			}
		});
	}

	/** 配置以json存在用户id下 */
	private void save() {
		UserData user = getBaseApplication().getUserData();
		if (user == null || user.getId() == null)
			return;
		// The preferences file named after the package keys each config by user id, and commit
		// writes synchronously.
		getSharedPreferences(getPackageName(), MODE_PRIVATE).edit()
				.putString(user.getId(), new Gson().toJson(config)).commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			break;
		case R.id.font_size:
			// Item i stands for size i + 1, so size 2 preselects the second label. A pick stores
			// which + 1, saves and closes the dialog.
			new AlertDialog.Builder(this).setTitle("字体大小")
					.setSingleChoiceItems(SIZES, config.getSize() - 1, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							config.setSize(which + 1);
							save();
							dialog.dismiss();
						}
					}).show();
			break;
		case R.id.push_classify:
			startActivity(new Intent(this, ChannelPageActivity.class));
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		case R.id.cancel_login:
			// Blanks the login keys in the same preferences file that holds the configs, so saved
			// configs stay. It then stops JPush, drops the in-memory user and returns to
			// MainActivity. CLEAR_TOP removes any activities above an existing MainActivity in the
			// task.
			SharedPreferences.Editor editor = getSharedPreferences(getPackageName(), MODE_PRIVATE).edit();
			editor.putString("uname", "");
			editor.putString("pass", "");
			editor.putString("uid", "");
			editor.putString("userid", "");
			editor.commit();
			JPushInterface.stopPush(this);
			getBaseApplication().setUserData(null);
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			break;
		}
	}
}
