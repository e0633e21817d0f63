/*
 * Turns a numeric request code into an API method name, its parameter keys and the Gson type of
 * its reply, then sends the call through HttpUtils. It ends by posting a Result to the caller's
 * Handler as a message with what 0 and the result in obj. Failures, unreadable replies and unknown
 * codes all arrive as code "0001".
 */
package com.selmedor.lingtong.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.priratix.lingtong.R;
import com.selmedor.lingtong.model.MessageResult;
import com.selmedor.lingtong.model.Result;
import com.selmedor.lingtong.model.SystemData;
import com.selmedor.lingtong.model.UserData;
import com.selmedor.lingtong.view.CustomProgressDialog;

import org.apache.http.Header;

import java.lang.reflect.Type;
import java.util.List;

/**
 * 接口请求：code 对应接口，结果 Result 放在 msg.obj 交给 handler
 */
public class GetDataUtil {
	/** 接口地址 */
	public static final String URL = "http://api.example/Admin/index.php/Api/";

	private static GetDataUtil instance;
	private Context context;

	private GetDataUtil() {
	}

	/** 每次调用都换成当前的 context（对话框要显示在它上面） */
	public static GetDataUtil getInstance(Context context) {
		if (instance == null)
			instance = new GetDataUtil();
		instance.context = context;
		return instance;
	}

	/**
	 * Shorthand that shows the progress dialog.
	 */
	public void getData(int code, List<Object> params, boolean isPost, Handler h) {
		getData(code, params, isPost, true, h);
	}

	public void getData(int code, List<Object> params, boolean isPost,
			boolean showDialog, final Handler h) {
		String name;
		String[] keys;
		final Type type;
		switch (code) {
		case 1: // 登录
			name = "login";
			keys = new String[] { "uname", "password", "deviceid" };
			type = new TypeToken<Result<UserData>>() {}.getType();
			break;
		case 3: // 注册
			name = "register";
			keys = new String[] { "uname", "company", "phone", "password", "deviceid" };
			type = new TypeToken<Result<Object>>() {}.getType();
			break;
		case 7: // 系统数据
			name = "getSystemData";
			keys = new String[] { "name" };
			type = new TypeToken<Result<SystemData>>() {}.getType();
			break;
		case 8: // 资讯
			name = "getMessage";
			keys = new String[] { "id" };
			type = new TypeToken<Result<List<MessageResult>>>() {}.getType();
			break;
		// Unknown codes post the error result at once, with no network call.
		default:
			send(h, null);
			return;
		}
		RequestParams rp = new RequestParams();
		// Values pair with keys by position, and the loop stops at the shorter list. For example,
		// login with ["u", "p"] sends uname=u and password=p but no deviceid. A null value is sent
		// as an empty string.
		for (int i = 0; i < keys.length && params != null && i < params.size(); i++) {
			Object o = params.get(i);
			rp.put(keys[i], o == null ? "" : o.toString());
		}
		// A dialog needs an Activity window, so a plain context or showDialog false gives no
		// dialog.
		final CustomProgressDialog dlg = (showDialog && context instanceof Activity) ? new CustomProgressDialog(
				context, R.style.CustomProgressDialog) : null;
		if (dlg != null)
			dlg.show();
		AsyncHttpResponseHandler rh = new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int status, Header[] headers, byte[] body) {
				Result<?> result = null;
				try {
					// A parse failure, including one caused by a null body, leaves result null,
					// and send turns that into the error result.
					result = new Gson().fromJson(new String(body, "UTF-8"), type);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The dialog is dismissed before the handler is told, on both success and failure.
				done(dlg);
				send(h, result);
			}

			@Override
			public void onFailure(int status, Header[] headers, byte[] body, Throwable e) {
				done(dlg);
				send(h, null);
			}
		};
		if (isPost)
			HttpUtils.post(context, URL + name, rp, rh);
		else
			HttpUtils.get(context, URL + name, rp, rh);
	}

	private static void done(CustomProgressDialog dlg) {
		if (dlg != null && dlg.isShowing())
			dlg.dismiss();
	}

	/** result 为空或不可读时给 0001 网络错误 */
	private static void send(Handler h, Result<?> result) {
		// A reply without a code is treated the same as a failed one.
		if (result == null || result.getCode() == null) {
			Result<Object> err = new Result<Object>();
			err.setCode("0001");
			err.setMsg("网络错误");
			result = err;
		}
		if (h != null)
			h.sendMessage(h.obtainMessage(0, result));
	}
}
