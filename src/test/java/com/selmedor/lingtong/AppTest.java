/*
 * Base class for Robolectric tests that run the whole app against ApiServer. Before each test the
 * server is started and reset, and the app's real HTTP client is restored. Tests move through
 * screens with startApp, next and launch. The waitFor helper runs the main looper until a
 * condition holds, which is how asynchronous replies and toasts are awaited. replying() swaps in a
 * canned client, and api() and user() set up server data as another client would.
 */
package com.selmedor.lingtong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.priratix.lingtong.R;

import com.selmedor.lingtong.stub.ApiServer;
import com.selmedor.lingtong.util.HttpUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Drives the app as the system would: the API stand-in, the main looper, and the activities it starts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/** The app's own client, which reaches the stand-in. */
	static AsyncHttpClient client;
	/** The posts that a client of replying() got: the API's name and the parameters. */
	public static final List<String> posts = new ArrayList<String>();

	/**
	 * The client is taken from HttpUtils only once, before any test could swap it, so every later
	 * test restores the same real client.
	 */
	@Before
	public void startStub() {
		ApiServer.start();
		ApiServer.reset();
		if (client == null) client = HttpUtils.getClient();
		HttpUtils.setClient(client);
	}

	/**
	 * Puts in the app a client that answers each post at once, as a server would: a name, then the body
	 * (status 200) that this API answers; an API with no body fails as an unreachable server does.
	 */
	public static void replying(String... nameBody) {
		// The recording restarts with each call, so `posts` holds only the posts since the latest
		// replying().
		posts.clear();
		HttpUtils.setClient(new AsyncHttpClient() {
			@Override
			public RequestHandle post(String url, RequestParams params, ResponseHandlerInterface h) {
				// The API name is the last path segment, e.g. ".../Api/login" gives "login".
				String name = url.substring(url.lastIndexOf('/') + 1);
				posts.add(name + " " + params);
				// Arguments are name/body pairs and the first matching name answers;
				// replying("login", b) answers login with b and fails everything else.
				for (int i = 0; i < nameBody.length; i += 2)
					if (nameBody[i].equals(name)) {
						// The handler gets its result through messages, so tests see it only after
						// the looper runs (waitFor).
						h.sendSuccessMessage(200, null, nameBody[i + 1].getBytes(java.nio.charset.StandardCharsets.UTF_8));
						return null;
					}
				// Status 0 with an IOException is what the app sees when no server answers.
				h.sendFailureMessage(0, null, null, new IOException("unreachable"));
				return null;
			}
		});
	}

	/** Runs the main looper until cond holds, 10 s at most. */
	public static void waitFor(BooleanSupplier cond) {
		// Each pass idles the main looper, then sleeps 20 ms so background HTTP threads can
		// deliver; the timeout message reports the latest toast.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}

	/** Starts the activity of an intent, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch(Intent intent) {
		try {
			// The intent must name an explicit component; the class is loaded from that name.
			Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
			// setup() takes the activity through create, start and resume, as the system would
			// before showing it.
			return Robolectric.buildActivity(c, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for the next activity that the app starts and starts it. */
	public static <T extends Activity> T next() {
		Intent[] i = new Intent[1];
		// Each started intent is consumed once, so consecutive next() calls see consecutive
		// starts.
		waitFor(() -> (i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return launch(i[0]);
	}

	/** The manifest's launcher activity, past its 2 s splash: the screen that then shows. */
	public static Activity startApp() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		launch(intent);
		// Advances the looper's clock past the splash delay so its delayed start of the next
		// screen fires.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2000));
		return next();
	}

	/** Waits for a toast with this text. */
	public static void toast(String text) {
		// Only the latest toast is compared, so a matching toast left over from an earlier step
		// passes at once; tests call ShadowToast.reset() to avoid that.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The texts that the views of a screen show. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		// Hidden or gone views drop their whole subtree; the rest is collected depth-first in
		// child order.
		if (v.getVisibility() != View.VISIBLE) return out;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	/** Posts to the API stand-in as another client would; returns its reply's data. */
	public static Object api(String name, String... params) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://api.example/Admin/index.php/Api/" + name).openConnection();
			c.setDoOutput(true);
			StringBuilder body = new StringBuilder();
			// Parameters come as name/value pairs; only values are URL-encoded, e.g. ("uname", "a
			// b") gives "uname=a+b".
			for (int i = 0; i < params.length; i += 2)
				body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
			try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes("UTF-8")); }
			// Returns only the reply's "data" member, or null when the reply has none.
			return JSON.parseObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).get("data");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Registers a user (password 123456) with these channels on the stand-in; returns the user id. */
	public static String user(String phone, String... channels) {
		// Registers under the name "用户" plus the phone, then logs in only to learn the new id.
		api("register", "uname", "用户" + phone, "company", "公司", "phone", phone, "password", "123456", "deviceid", "d");
		String id = ((com.alibaba.fastjson.JSONObject) api("login", "uname", phone, "password", "123456")).getString("id");
		// Channels are stored joined by "{_}", e.g. 股市 and 足球 become "股市{_}足球"; with none the
		// config is left unset.
		if (channels.length > 0) api("saveConfig", "id", id, "key", "channel", "channel", String.join("{_}", channels));
		return id;
	}

	/** From the app's start: the main screen's login button, then the login form; returns the screen that opens. */
	public static <T extends Activity> T login(String phone, String password) {
		// Two screens open in turn: the login form, then whatever the login leads to.
		startApp().findViewById(R.id.login_btn).performClick();
		Activity login = next();
		((EditText) login.findViewById(R.id.uname_edit)).setText(phone);
		((EditText) login.findViewById(R.id.password_edit)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
		return next();
	}
}
