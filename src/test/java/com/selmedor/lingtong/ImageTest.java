/*
 * Checks image handling and HttpUtils against ApiServer. The main screen's background is
 * downloaded, recorded under the preference "main_bg" and reused on the next launch. An
 * undecodable file falls back to login_bg, and ImageCache downloads in the background. HttpUtils'
 * async and blocking calls parse the server's replies.
 */
package com.selmedor.lingtong;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.priratix.lingtong.R;
import com.selmedor.lingtong.model.MemberType;
import com.selmedor.lingtong.util.HttpUtils;
import com.selmedor.lingtong.util.ImageCache;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.ExecutionContext;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

public class ImageTest extends AppTest {
	static final String API = "http://api.example/Admin/index.php/Api/", IMG = API + "image/main_bg.png";
	Application app = RuntimeEnvironment.getApplication();

	/**
	 * Path of the downloaded background, or null while none has been recorded.
	 */
	String saved() {
		return app.getSharedPreferences(app.getPackageName(), 0).getString("main_bg", null);
	}

	/** Width of the view's background bitmap: 64 the served image, 48 login_bg. */
	static int width(View v) {
		Drawable d = v.getBackground();
		// -1 marks a background that is not a bitmap at all.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
	}

	@Test
	public void mainScreenShowsDownloadedBackgroundThenSavedOne() {
		View bg = startApp().findViewById(R.id.main_bg);
		// The download finishes asynchronously; the recorded path signals it is done.
		waitFor(() -> saved() != null);
		assertEquals(64, width(bg));
		assertTrue(new File(saved()).isFile());
		// A fresh MainActivity shows the saved file's 64-pixel width again.
		assertEquals(64, width(launch(new Intent(app, MainActivity.class)).findViewById(R.id.main_bg)));
	}

	@Test
	public void unreadableSavedImageGivesLoginBg() throws Exception {
		ShadowBitmapFactory.setAllowInvalidImageData(false); // 像设备一样：解不出的图给 null
		File f = new File(app.getFilesDir(), "bad.png");
		// Three arbitrary bytes that cannot decode as an image.
		Files.write(f.toPath(), new byte[] { 1, 2, 3 });
		View v = new View(app);
		ImageCache.getInstance(app).loadImageFile(v, f.getPath());
		assertEquals(48, width(v));
	}

	@Test
	public void imageCacheDownloadsInBackground() throws Exception {
		Field f = ImageCache.class.getDeclaredField("instance"); // 单例记着前一个测试的 context
		f.setAccessible(true);
		f.set(null, null);
		ImageCache c = ImageCache.getInstance(app);
		// The cache file name is computed from the URL before anything is downloaded.
		String path = c.getCacheFileName(IMG);
		assertFalse(c.isExist(IMG));
		c.addTask(IMG);
		// addTask downloads off the main thread, then records the file path under "main_bg".
		waitFor(() -> path.equals(saved()));
		assertTrue(c.isExist(IMG));
		// The cached file must match the served image byte for byte; the path is relative to the
		// working directory.
		assertArrayEquals(Files.readAllBytes(new File("stubs/main_bg.png").toPath()), Files.readAllBytes(new File(path).toPath()));
		// An image the server does not have gives null rather than a drawable.
		assertNull(c.fetchDrawable(API + "image/none.png"));
	}

	/**
	 * Stores the body, or "failed" plus the error, into got[i] so waitFor can poll for both
	 * replies.
	 */
	AsyncHttpResponseHandler into(String[] got, int i) {
		return new AsyncHttpResponseHandler() {
			public void onSuccess(int s, Header[] h, byte[] b) {
				got[i] = new String(b);
			}

			public void onFailure(int s, Header[] h, byte[] b, Throwable e) {
				got[i] = "failed " + e;
			}
		};
	}

	@Test
	@SuppressWarnings("unchecked")
	public void httpUtilsReachesStandIn() {
		String[] got = new String[2];
		HttpUtils.post(app, API + "getSystemData", new RequestParams("name", "main_image"), into(got, 0));
		HttpUtils.get(app, API + "getSystemData", new RequestParams("name", "main_image"), into(got, 1));
		waitFor(() -> got[0] != null && got[1] != null);
		assertTrue(got[0], got[0].contains(IMG));
		assertTrue(got[1], got[1].contains(IMG));
		// 共享的 HttpContext 里不留请求的连接：并发的请求会拿它去用，而它已归还
		assertNull(HttpUtils.getClient().getHttpContext().getAttribute(ExecutionContext.HTTP_CONNECTION));
		assertTrue(HttpUtils.postRequest(API + "getSystemData", List.of(new BasicNameValuePair("name", "main_image"))).contains(IMG));
		// An unknown API gives null instead of a body.
		assertNull(HttpUtils.postRequest(API + "none", List.of()));
		// parentMap keeps "code" as is and turns the "data" list into MemberType objects; the
		// fourth entry is checked.
		Map<String, Object> m = HttpUtils.parentMap(HttpUtils.postRequest(API + "getMemberTypeList", List.of()), MemberType.class);
		assertEquals("0000", m.get("code"));
		assertEquals("学生", ((List<MemberType>) m.get("data")).get(3).getType());
	}
}
