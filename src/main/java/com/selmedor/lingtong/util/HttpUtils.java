/*
 * Wraps a shared AsyncHttpClient for asynchronous GET and POST calls. These calls keep cookies in
 * a PersistentCookieStore built once from the first caller's context. The file also has two
 * independent helpers: parentMap turns a JSON object into a map, with arrays converted to lists,
 * and postRequest does a blocking form POST on its own client. get and post set the cookie store
 * on the client before each request, so a client installed by setClient picks up the same store on
 * its next call.
 */
package com.selmedor.lingtong.util;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpUtils {
	/** 项目默认地址 */
	private static final String BASE_URL = "";
	/** 异步请求客户端对象；每个请求有自己的 HttpContext，共享的只给默认值（cookie），并发请求不会拿到别的请求已归还的连接 */
	private static AsyncHttpClient client = new AsyncHttpClient() {
		@Override
		protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient c, HttpContext shared, HttpUriRequest request,
				String contentType, ResponseHandlerInterface handler, Context context) {
			// BasicHttpContext keeps attributes written during this request in the new context and
			// looks up missing ones in shared, so the shared context is read from but not written
			// to.
			return super.newAsyncHttpRequest(c, new BasicHttpContext(shared), request, contentType, handler, context);
		}
	};
	/** 本地cookie信息 */
	private static PersistentCookieStore myCookieStore;

	/**
	 * 设置请求客户端对象
	 * 
	 * @param client
	 */
	public static void setClient(AsyncHttpClient client) {
		// The replacement is used as given, without the per-request context wrapping of the
		// default client.
		HttpUtils.client = client;
	}

	/**
	 * 获取请求客户端对象
	 * 
	 * @return 返回请求客户端对象
	 */
	public static AsyncHttpClient getClient() {
		return client;
	}

	/**
	 * get方法
	 * 
	 * @param context
	 * @param url
	 * @param params
	 * @param responseHandler
	 */
	public static void get(Context context, String url, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		// Created lazily from the first context passed in, then reused for every later get or
		// post.
		if (myCookieStore == null)
			myCookieStore = new PersistentCookieStore(context);
		client.setCookieStore(myCookieStore);
		client.get(context, url, params, responseHandler);
	}

	/**
	 * post方法
	 * 
	 * @param url
	 * @param params
	 * @param responseHandler
	 */
	public static void post(Context context, String url, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		if (myCookieStore == null)
			myCookieStore = new PersistentCookieStore(context);
		client.addHeader("application/json;charset", "utf-8");
		client.setCookieStore(myCookieStore);
		// Unlike get, post uses the context only to build the cookie store; the request itself is
		// not tied to it.
		client.post(url, params, responseHandler);
	}

	/**
	 * 解析json字符串到Map集合中
	 * 
	 * @param jsonStr
	 *            json字符串
	 * @param clazz
	 *            数据对象class类
	 * @return 返回数据集合
	 */
	public static <T> Map<String, Object> parentMap(String jsonStr,
			Class<T> clazz) {
		Map<String, Object> map = new HashMap<String, Object>();
		JSONObject jsonObj = JSON.parseObject(jsonStr);
		Set<String> keys = jsonObj.keySet();
		for (String key : keys) {
			Object value = jsonObj.get(key);
			// Arrays are serialized and parsed again. With clazz, each element is bound to T;
			// without it, elements stay fastjson values such as JSONObject. For example,
			// {"code":0,"list":[{...}]} with class X maps code to 0 and list to a List<X>.
			if (value instanceof JSONArray) {
				String valueJSON = JSON.toJSONString(value);
				if (clazz != null) {
					List<T> arrlist = JSON.parseArray(valueJSON, clazz);
					map.put(key, arrlist);
				} else {
					JSONArray jarr = JSON.parseArray(valueJSON);
					List arrlist = new ArrayList();
					for (int i = 0; i < jarr.size(); i++) {
						arrlist.add(jarr.get(i));
					}
					map.put(key, arrlist);
				}
			} else {
				// Scalars and nested objects are stored as parsed, so a nested object stays a
				// JSONObject.
				map.put(key, value);
			}
		}
		return map;
	}

	/**
	 * post请求
	 * 
	 * @param urlString
	 *            连接地址
	 * @param params
	 *            参数
	 */
	public static String postRequest(String urlString,
			List<BasicNameValuePair> params) {

		try {
			// Blocks the calling thread on the network, so on Android it has to run off the main
			// thread.
			HttpClient client = new DefaultHttpClient();
			HttpPost postMethod = new HttpPost(urlString);
			postMethod.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = client.execute(postMethod);
			int statueCode = response.getStatusLine().getStatusCode();
			// Only status 200 returns the body, decoded with the entity's charset or the library
			// default. Any other status, or any exception, yields null.
			if (statueCode == HttpStatus.SC_OK) {
				System.out.println(statueCode);
				return EntityUtils.toString(response.getEntity());
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}
}
