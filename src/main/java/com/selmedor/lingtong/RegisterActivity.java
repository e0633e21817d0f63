/*
 * Drives sign-up. One button posts the entered phone number to a verify-code endpoint and keeps
 * the code the server returns in verifyCode. It also starts a one-second Timer whose ticks go to
 * the shared handler, which counts that button down from 60. On start, getData chains two lookups
 * to fill the statement text. The verify button runs Check, which compares the typed code with
 * verifyCode and then sends the registration fields plus the device id. On success it stores name
 * and password in the package preferences and calls login, which signs in by phone number and
 * opens RegisterInfoActivity.
 */
package com.selmedor.lingtong;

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

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.priratix.lingtong.R;
import com.selmedor.lingtong.model.Config;
import com.selmedor.lingtong.model.Result;
import com.selmedor.lingtong.model.SystemData;
import com.selmedor.lingtong.model.UserData;
import com.selmedor.lingtong.util.GetDataUtil;
import com.selmedor.lingtong.util.HttpUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;

public class RegisterActivity extends BaseActivity {

	private final static String TAG = "RegisterActivity";

	private EditText uname, company, pnum, password_edit; // 用户名、公司名、电话号码、密码

	private EditText code_Edit;// 验证码

	private Button verify_btn;

	private TextView title, // title
			content;// 注册说明内容

	private ImageView back;

	/**
	 * Seconds left in the resend countdown; it is reset to 60 on each successful send and
	 * decremented on the timer thread.
	 */
	private int codeTime = 60;

	/**
	 * A new Timer is created on each successful send; it is cancelled by the handler when the
	 * count reaches zero, and in onDestroy.
	 */
	private Timer timer;

	private Button code;// 获取验证码

	/**
	 * Stays null until a send succeeds, so Check fails on the code comparison before then, because
	 * String.equals(null) is false.
	 */
	private String verifyCode;// 验证码

	// 倒计时：msg.what 为剩余秒数
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread, so it may touch the button. The timer posts 60, 59, … 0,
			// since codeTime-- passes the value before decrementing. That is 61 ticks, about 60
			// seconds, and the message with what 0 re-enables the button and stops the timer.
			if (msg.what <= 0) {
				code.setEnabled(true);
				code.setText("发送验证码");
				timer.cancel();
			} else {
				code.setText(msg.what + "秒后重新发送");
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		initView();
	}

	private void initView() {
		uname = (EditText) findViewById(R.id.uname_edit);
		company = (EditText) findViewById(R.id.conpany_edit);
		pnum = (EditText) findViewById(R.id.pnum_edit);
		password_edit = (EditText) findViewById(R.id.password_edit);

		code_Edit = (EditText) findViewById(R.id.VerifyCode);

		uname.clearFocus();
		company.clearFocus();
		pnum.clearFocus();

		verify_btn = (Button) findViewById(R.id.verify_btn);
		content = (TextView) findViewById(R.id.statement_content);
		title = (TextView) findViewById(R.id.tittle);
		title.setText("注册");
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		verify_btn.setOnClickListener(this);
		code = (Button) findViewById(R.id.getVollCode);
		code.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phoneNum = pnum.getText().toString();
				// Disabled before the request so repeated taps cannot send twice; every failure
				// path below enables it again.
				code.setEnabled(false);
				Log.i(TAG, phoneNum);
				RequestParams params = new RequestParams();
				params.put("phone", phoneNum.trim());
				Log.i("DEMO", "手机号 ==" + phoneNum + "=");

				HttpUtils.post(
						RegisterActivity.this,
						"http://api.example/Admin/index.php/Api/sendVerifyCode",
						params, new AsyncHttpResponseHandler() {
							@Override
							public void onSuccess(int arg0, Header[] arg1,
									byte[] responseBody) {
								try {
									// A body that is not JSON, or one without a "code" key (get
									// returns null, so toString throws), falls into the catch
									// below.
									JSONObject jobj = JSON
											.parseObject(new String(
													responseBody));
									String codestr = jobj.get("code")
											.toString();
									if ("0000".equals(codestr)) {
										// Resetting here makes a second send restart the countdown
										// at 60 instead of continuing from wherever the previous
										// one stopped.
										codeTime = 60;
										code.setEnabled(false);
										timer = new Timer();
										// No initial delay, then every 1000 ms; run executes on
										// the timer thread, so it only posts the count to handler
										// instead of touching views.
										timer.schedule(new TimerTask() {
											@Override
											public void run() {
												handler.sendEmptyMessage(codeTime--);
											}

										}, 0, 1 * 1000);
										verifyCode = jobj.getJSONObject("data")
												.getString("verifyCode");
										Log.i("DEMO", " code received");
									} else {
										String msg = jobj.getString("msg");
										// A missing or blank server message is replaced with the
										// generic failure text so the toast is never empty.
										if (msg == null
												|| "".equals(msg.trim())) {
											msg = "验证码发送失败";
										}
										Log.i(TAG, "msg === " + msg);
										code.setEnabled(true);
										Toast.makeText(RegisterActivity.this,
												msg, Toast.LENGTH_LONG).show();
									}

								} catch (Exception e) {
									e.printStackTrace();
									code.setEnabled(true);
									Log.i("DEMO", "短信错误" + e.toString());
									Toast.makeText(RegisterActivity.this,
											"验证码发送失败，请稍后再试",
											Toast.LENGTH_LONG).show();
								}

							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, byte[] responseBody,
									Throwable error) {
								code.setEnabled(true);
								Toast.makeText(RegisterActivity.this, "网络错误",
										Toast.LENGTH_LONG).show();
							}
						});
			}
		});
		// Starts the two-step statement lookup described at getData.
		getData("lt_special_desc");
	}

	// 获取协议
	public void getData(String st) {
		List<Object> list = new ArrayList<Object>();
		list.add(st);

		// Requests item 7 with the given key. When the reply's name is "lt_special_desc", it calls
		// itself again with "special_desc", and only that second reply's value is written into
		// content. Replies whose code is not "0000" leave the text unchanged.
		GetDataUtil.getInstance(this).getData(7, list, true, false,
				new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// Unlike the registration handler, this assumes msg.obj is never null.
						Result<SystemData> result = (Result<SystemData>) msg.obj;
						if (result.getCode().equals("0000")) {
							if (result.getData().getName()
									.equals("lt_special_desc")) {
								getData("special_desc");
							} else {
								content.setText(result.getData().getValue());
							}
						}
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.verify_btn:
			// Check shows its own toast for the first failing field, so nothing more is needed
			// when it returns false.
			if (Check()) {
				List<Object> list = new ArrayList<Object>();
				TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
				list.add(uname.getText().toString());
				list.add(company.getText().toString());
				list.add(pnum.getText().toString());
				list.add(password_edit.getText().toString());
				// The list order is name, company, phone, password, device id, as passed to
				// request 3.
				list.add(tm.getDeviceId());
				GetDataUtil.getInstance(this).getData(3, list, true,
						new Handler() {
							@Override
							public void handleMessage(Message msg) {
								if (msg.obj != null) {
									Result result = (Result) msg.obj;
									// Name and password are saved before login runs, so they stay
									// stored even if the sign-in that follows fails with code
									// "0001".
									if (result.getCode().equals("0000")) {
										ShowToast("注册成功");
										SharedPreferences.Editor edit = getSharedPreferences(
												getPackageName(),
												MODE_PRIVATE).edit();
										edit.putString("uname", uname.getText()
												.toString());
										edit.putString("pass", password_edit
												.getText().toString());
										edit.commit();
										// login signs in with the phone number, not the user name
										// entered here.
										login();
									} else {
										ShowToast(result.getMsg());
									}
								}
							}
						});
			}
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
	 * Signs in with phone, password and device id. On success it attaches a Config chosen from
	 * preferences to the user data and opens RegisterInfoActivity with the credentials to display.
	 */
	public void login() {

		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		List<Object> list = new ArrayList<Object>();
		list.add(pnum.getText().toString());
		list.add(password_edit.getText().toString());
		list.add(tm.getDeviceId());
		GetDataUtil.getInstance(this).getData(1, list, true, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Result<UserData> userData = (Result<UserData>) msg.obj;
				if (userData.getCode().equals("0000") && userData.getData() != null) {
					Gson gson = new Gson();
					UserData data = userData.getData();
					String userId = getSharedPreferences(getPackageName(),
							MODE_PRIVATE).getString("uid", "");
					// There are three cases. With no stored "uid", a new Config gets size 2. With
					// a uid whose key holds saved JSON, that Config is restored and given size 2.
					// With a uid but no JSON, a new Config gets size 1.
					if (!userId.equals("")) {
						String temp = getSharedPreferences(getPackageName(),
								MODE_PRIVATE).getString(userId, "");
						if (!temp.equals("")) {
							Config config = gson.fromJson(temp, Config.class);
							config.setSize(2);
							data.setConfig(config);
						} else {
							Config config = new Config();
							config.setSize(1);
							data.setConfig(config);
						}
					} else {
						Config config = new Config();
						config.setSize(2);
						data.setConfig(config);
					}
					lingtongApplication application = (lingtongApplication) getApplication();
					application.setUserData(data);
					// The id is also copied into the static uid field, alongside the application's
					// user data.
					lingtongApplication.uid = data.getId();
					Intent it = new Intent(RegisterActivity.this,
							RegisterInfoActivity.class);
					it.putExtra("username", pnum.getText().toString());
					it.putExtra("password", password_edit.getText().toString());
					startActivity(it);
					getBaseApplication().setBuilder(-1);
					overridePendingTransition(R.anim.in_from_right,
							R.anim.out_to_left);
					// Finishing removes the registration form from the back stack, so Back from
					// the info screen does not return to it.
					finish();
				} else {
					// For any failure code other than "0001", the saved name and password are
					// blanked through saveLogin; "0001" keeps them.
					if (!userData.getCode().equals("0001")) {
						saveLogin("", "");
					}
					ShowToast(userData.getMsg());
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The timer is null until a code has been sent; cancelling stops the countdown thread from
		// posting to a dead activity.
		if (timer != null)
			timer.cancel();
	}

	/**
	 * Writes the same two preference keys as the registration success branch, overwriting whatever
	 * was stored.
	 */
	public void saveLogin(String uname, String pass) {
		SharedPreferences.Editor editor = getSharedPreferences(
				getPackageName(), MODE_PRIVATE).edit();
		editor.putString("uname", uname);
		editor.putString("pass", pass);
		editor.commit();
	}

	/**
	 * Tests the fields in order and stops at the first problem, so at most one toast appears. Only
	 * exactly empty strings are rejected, so whitespace passes. It returns true only when all
	 * fields are filled and the typed code equals verifyCode.
	 */
	public boolean Check() {
		boolean b = false;
		if (uname.getText().toString().equals("")) {
			ShowToast("用户名不能为空");
		} else if (company.getText().toString().equals("")) {
			ShowToast("公司名字不能为空");
		} else if (pnum.getText().toString().equals("")) {
			ShowToast("电话号码不能为空");
		} else if (password_edit.getText().toString().equals("")) {
			ShowToast("密码不能为空");
		} else if (!code_Edit.getText().toString().equals(verifyCode)) {
			ShowToast("验证码错误");
		} else {
			b = true;
		}
		return b;
	}
}
