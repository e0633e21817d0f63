/*
 * Checks the application's start-up work. The FIR and JPush services are initialised, and
 * CrashHandler becomes the default handler and writes a crash file. LogcatHelper copies only this
 * process's log lines, back on the main screen asks for a second press, and the demo activity
 * shows its layout.
 */
package com.selmedor.lingtong.util;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;

import cn.jpush.android.api.JPushInterface;

import com.selmedor.lingtong.AppTest;

import im.fir.sdk.FIR;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

public class StartUpTest extends AppTest {
	Application app = RuntimeEnvironment.getApplication();

	static String read(File dir) throws Exception {
		// Reads the first file listFiles gives, so the callers expect exactly one file in the
		// folder.
		return new String(Files.readAllBytes(dir.listFiles()[0].toPath()));
	}

	static boolean dumping() {
		// True while a thread named LogcatHelper, which runs the dump, is still alive.
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("LogcatHelper"));
	}

	@Test
	public void appStartsServicesAndLogsCrashes() throws Exception {
		assertTrue(FIR.initialised && JPushInterface.initialised);
		assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
		Throwable[] before = new Throwable[1];
		// A recorder replaces the default handler, and init is called again so that CrashHandler
		// keeps the recorder as the handler it passes crashes on to.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> before[0] = e);
		CrashHandler.getInstance().init(app); // 记下原来的处理器
		Thread t = new Thread(() -> { throw new IllegalStateException("boom"); });
		t.start();
		t.join();
		assertTrue(read(new File(app.getFilesDir(), "crash")).contains("IllegalStateException: boom"));
		// The exception also reaches that earlier handler, besides the crash file.
		assertEquals("boom", before[0].getMessage());
	}

	@Test
	public void logcatCopiesOwnLinesAndAppRunsWithoutLogcat() throws Exception {
		waitFor(() -> !dumping()); // onCreate 的 logcat 在这里没有
		// list() gives null while no crash folder exists.
		assertNull(new File(app.getFilesDir(), "crash").list());
		LogcatHelper h = LogcatHelper.getInstance(app);
		ShadowProcess.setPid(4321);
		// printf writes three lines, and \040 is its octal escape for a space. Only the line whose
		// pid is exactly 4321 may be copied: 14321 holds 4321 inside a longer pid, and 10:43:21
		// puts the same digits in the time.
		h.cmds = "printf 01-01_I/app(\\0404321):_copied\\n01-01_I/x(14321):_other\\n01-01_10:43:21_I/x(1111):_other\\n";
		h.start();
		// The command is put back once start has been called, so later starts of the shared
		// instance run logcat.
		h.cmds = "logcat -v time";
		waitFor(() -> !dumping());
		String log = read(new File(app.getFilesDir(), "log"));
		assertTrue(log, log.contains("copied") && !log.contains("other"));
	}

	@Test
	public void backOnceOnMainScreenAsksAgain() {
		Activity main = startApp();
		// true: the key was consumed instead of closing the screen.
		assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		toast("再按一次退出程序");
		assertFalse(main.isFinishing());
	}

	@Test
	public void demoActivityShowsLayoutMain() {
		Activity a = launch(new Intent().setClassName(app, "com.zenlenix.lk.demo.MainActivity"));
		assertEquals(List.of("Hello world!"), texts(a.findViewById(android.R.id.content)));
	}
}
