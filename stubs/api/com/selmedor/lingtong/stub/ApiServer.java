// Stand-in for the app's PHP API (http://api.example/Admin/index.php/Api/NAME) and for the WeChat pay
// order query (https://payapi.example/Admin/index.php/Api/WxPayOrderQuery, always unpaid: billing is not served).
// Users, verify codes, channels and member types live in memory; the fixed data (divisions, channels, member
// types, system values, messages) is read from api-data.json in the stubs directory (system property
// "stubs.dir", default "stubs"), which also holds the served images and the TLS keystore payapi.jks.
package com.selmedor.lingtong.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.KeyManagerFactory;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ApiServer {

	private static final String PATH = "/Admin/index.php/Api/";
	private static NanoHTTPD http, https;
	private static JSONObject data;
	private static final Map<String, User> users = new LinkedHashMap<String, User>(); // id -> 用户
	private static final Map<String, String> codes = new HashMap<String, String>(); // 手机号 -> 验证码
	private static final Random random = new Random();
	/** The out_trade_no of the last order query (null after reset), so a test can see that one was made. */
	public static volatile String lastTradeNo;

	private static class User {
		String id, phone, password, company, uname, deviceid, type = "";
		Map<String, Integer> channels = new LinkedHashMap<String, Integer>(); // 频道 -> 1 订阅 / 0 取消
	}

	/** Starts the stand-in once per JVM on 127.0.0.1:80 (http) and 127.0.0.1:443 (https). */
	public static synchronized void start() {
		if (http != null) return;
		try {
			data = JSON.parseObject(new String(Files.readAllBytes(file("api-data.json").toPath()), UTF_8));
			char[] pass = "lingtong".toCharArray();
			KeyStore ks = KeyStore.getInstance("JKS");
			try (InputStream in = new FileInputStream(file("payapi.jks"))) {
				ks.load(in, pass);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pass);
			http = server(80, false);
			https = server(443, true);
			https.makeSecure(NanoHTTPD.makeSSLSocketFactory(ks, kmf), null);
			// 守护线程，不拦住 JVM 退出
			http.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
			https.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
		} catch (Exception e) {
			http = null;
			throw new IllegalStateException("API stand-in did not start", e);
		}
	}

	// NanoHTTPD reads headers leniently, as the real server does: the app sends one whose name is not a token.
	private static NanoHTTPD server(int port, final boolean secure) {
		return new NanoHTTPD("127.0.0.1", port) {
			@Override
			public Response serve(IHTTPSession s) {
				return handle(s, secure);
			}
		};
	}

	/** Forgets every user (with their channels and member types) and every verify code. */
	public static synchronized void reset() {
		users.clear();
		codes.clear();
		lastTradeNo = null;
	}

	/** The last verify code sent to the phone (what the SMS would carry), or null. */
	public static synchronized String verifyCode(String phone) {
		return codes.get(phone);
	}

	private static File file(String name) {
		return new File(System.getProperty("stubs.dir", "stubs"), name);
	}

	private static Response handle(IHTTPSession s, boolean secure) {
		try {
			String path = s.getUri(), host = s.getHeaders().get("host");
			// Both hosts share one loopback address, so only the Host header on the secure server
			// marks a request as the pay host, ignoring any port suffix.
			boolean pay = secure && host != null && host.split(":")[0].equals("payapi.example");
			String name = path.startsWith(PATH) ? path.substring(PATH.length()) : "";
			Response none = NanoHTTPD.newFixedLengthResponse(Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "");
			if (!pay && name.startsWith("image/")) {
				File f = file(name.substring(6));
				if (name.indexOf('/', 6) < 0 && !name.contains("..") && f.isFile())
					return NanoHTTPD.newFixedLengthResponse(Status.OK, "image/png", new FileInputStream(f), f.length());
				return none;
			}
			s.parseBody(new HashMap<String, String>());
			@SuppressWarnings("deprecation")
			JSONObject r = answer(name, s.getParms(), pay);
			return r == null ? none : NanoHTTPD.newFixedLengthResponse(Status.OK, "application/json;charset=utf-8",
					JSON.toJSONString(r, SerializerFeature.WriteMapNullValue));
		} catch (Exception e) {
			return NanoHTTPD.newFixedLengthResponse(Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, e.toString());
		}
	}

	private static JSONObject reply(String code, String msg, Object d) {
		return new JSONObject(true).fluentPut("code", code).fluentPut("msg", msg).fluentPut("data", d);
	}

	private static User byPhone(String phone) {
		for (User u : users.values())
			if (u.phone.equals(phone)) return u;
		return null;
	}

	private static synchronized JSONObject answer(String name, Map<String, String> q, boolean pay) {
		if (pay != name.equals("WxPayOrderQuery")) return null; // 支付主机只答订单查询
		User u = users.get(q.containsKey("uid") ? q.get("uid") : q.get("id"));
		JSONArray list = new JSONArray();
		switch (name) {
		case "WxPayOrderQuery":
			lastTradeNo = q.get("out_trade_no");
			return reply("0000", "查询成功", new JSONObject().fluentPut("out_trade_no", q.get("out_trade_no")).fluentPut("result_code", "NOTPAY"));
		case "sendVerifyCode":
			String phone = q.getOrDefault("phone", "").trim();
			if (phone.isEmpty()) return reply("1001", "手机号不能为空", null);
			// Nothing goes out by SMS: the six-digit code is returned in the response data and
			// kept for verifyCode(), and each send replaces the phone's earlier code.
			codes.put(phone, String.format("%06d", random.nextInt(1000000)));
			return reply("0000", "验证码已发送", new JSONObject().fluentPut("verifyCode", codes.get(phone)));
		case "register":
			if (byPhone(q.get("phone")) != null) return reply("1002", "该手机号已注册", null);
			u = new User();
			u.id = String.valueOf(users.size() + 1);
			u.phone = q.get("phone");
			u.password = q.get("password");
			u.company = q.get("company");
			u.uname = q.get("uname");
			u.deviceid = q.get("deviceid");
			users.put(u.id, u);
			return reply("0000", "注册成功", null);
		case "login": // 手机号或用户名（注册后保存的登录是用户名）
			u = byPhone(q.get("uname"));
			for (User o : users.values())
				if (u == null && o.uname.equals(q.get("uname"))) u = o;
			if (u == null || !u.password.equals(q.get("password"))) return reply("1003", "用户名或密码错误", null);
			u.deviceid = q.get("deviceid");
			for (Map.Entry<String, Integer> e : u.channels.entrySet())
				if (e.getValue() == 1) list.add(e.getKey());
			JSONObject config = new JSONObject(true).fluentPut("channels", list);
			return reply("0000", "登录成功", new JSONObject(true).fluentPut("id", u.id).fluentPut("type", u.type).fluentPut("config", config));
		case "getSystemData":
			JSONObject v = data.getJSONObject("system").getJSONObject(String.valueOf(q.get("name")));
			if (v == null) return reply("1004", "没有该数据", null);
			return reply("0000", "", new JSONObject(true).fluentPut("name", q.get("name")).fluentPut("value", v.get("value")).fluentPut("image", v.get("image")));
		case "getDivisionList":
			for (Object d : data.getJSONArray("divisions"))
				list.add(new JSONObject(true).fluentPut("id", list.size() + 1).fluentPut("division", d));
			return reply("0000", "", list);
		case "getCateList":
			for (Object c : data.getJSONArray("channels"))
				list.add(new JSONObject(true).fluentPut("id", list.size() + 1).fluentPut("cate", ((JSONArray) c).get(0)).fluentPut("division_id", ((JSONArray) c).get(1)));
			return reply("0000", "", list);
		case "getMemberTypeList":
			for (Object t : data.getJSONArray("memberTypes"))
				list.add(new JSONObject().fluentPut("type", t));
			return reply("0000", "", list);
		}
		if (!name.matches("getMessage|saveConfig|getChannel|setChannel|setMemberType")) return null;
		if (u == null) return reply("1005", "用户不存在", null);
		switch (name) {
		case "getMessage":
			JSONArray ms = data.getJSONArray("messages");
			for (int i = 0; i < ms.size(); i++) {
				JSONArray m = ms.getJSONArray(i);
				if (!Integer.valueOf(1).equals(u.channels.get(m.getString(0)))) continue;
				// Message dates are made up on each call: the day is today minus the offset in the
				// message's fourth column, and the clock time comes from the index, so i = 7 gives
				// 01:10:00.
				String day = LocalDate.now().minusDays(m.getIntValue(3)).toString();
				list.add(new JSONObject(true).fluentPut("id", i + 1).fluentPut("cate", m.get(0)).fluentPut("push_title", m.get(1))
						.fluentPut("content", m.get(2)).fluentPut("time", day).fluentPut("dateline", String.format("%s %02d:%02d:00", day, i / 6, i * 10 % 60)));
			}
			return reply("0000", "", list);
		case "saveConfig":
			u.channels.clear();
			for (String c : q.getOrDefault("channel", "").split("\\{_\\}"))
				if (!c.isEmpty()) u.channels.put(c, 1);
			return reply("0000", "保存成功", null);
		case "getChannel":
			for (Map.Entry<String, Integer> e : u.channels.entrySet()) {
				int n = 0;
				for (User o : users.values())
					if (Integer.valueOf(1).equals(o.channels.get(e.getKey()))) n++;
				list.add(new JSONObject(true).fluentPut("channel", e.getKey()).fluentPut("status", e.getValue()).fluentPut("subscriptionTimes", n));
			}
			return reply("0000", "", list);
		case "setChannel":
			if (q.containsKey("order")) u.channels.put(q.get("order"), 1);
			if (u.channels.containsKey(q.get("cancel"))) u.channels.put(q.get("cancel"), 0);
			return reply("0000", "设置成功", null);
		default: // setMemberType
			u.type = q.getOrDefault("type", "");
			return reply("0000", "设置成功", null);
		}
	}
}
