package com.selmedor.lingtong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selmedor.lingtong.stub.ApiServer;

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

	@Before
	public void startStub() {
		ApiServer.start();
		ApiServer.reset();
	}

	/** Runs the main looper until cond holds, 10 s at most. */
	public static void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}

	/** Starts the activity of an intent, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch(Intent intent) {
		try {
			Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(c, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for the next activity that the app starts and starts it. */
	public static <T extends Activity> T next() {
		Intent[] i = new Intent[1];
		waitFor(() -> (i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return launch(i[0]);
	}

	/** The manifest's launcher activity, past its 2 s splash: the screen that then shows. */
	public static Activity startApp() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		launch(intent);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2000));
		return next();
	}

	/** Waits for a toast with this text. */
	public static void toast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The texts that the views of a screen show. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		if (v.getVisibility() != View.VISIBLE) return out;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}
}
