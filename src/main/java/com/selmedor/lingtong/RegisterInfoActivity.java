/*
 * Shows the login name and password passed as the "username" and "password" extras, and empties
 * the message table through MessageDaoImpl when created. Back and every other click routed to
 * onClick close the screen with the slide-out animation, while selectType opens
 * SelectPageActivity.
 */
package com.selmedor.lingtong;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.priratix.lingtong.R;
import com.selmedor.lingtong.util.MessageDaoImpl;

public class RegisterInfoActivity extends BaseActivity {

	private ImageView back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registerinfo);
		Intent it = getIntent();
		String uname = it.getStringExtra("username");
		String pass = it.getStringExtra("password");
		TextView unameView = (TextView) findViewById(R.id.loginName);
		TextView passView = (TextView) findViewById(R.id.loginPass);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		unameView.setText(uname);
		passView.setText(pass);
		MessageDaoImpl messageDao=new MessageDaoImpl(this);
		// Runs on every onCreate, so recreating the activity, for example on a configuration
		// change, clears the table again.
		messageDao.execSql("delete from message", null);
	}
	
	@Override
	public void onClick(View v) {
		// The base handling runs first, then the screen closes whichever view was clicked.
		super.onClick(v);
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	public void selectType(View v) {
		Intent it = new Intent(this, SelectPageActivity.class);
		startActivity(it);
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

}
