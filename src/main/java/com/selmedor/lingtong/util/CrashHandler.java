/*
 * Process-wide crash logger. init installs the singleton as the default uncaught-exception handler
 * and keeps the previous handler. On a crash it writes a file with a timestamp, the thread name
 * and the stack trace, then hands the exception to that previous handler, so the platform's usual
 * crash handling still follows.
 */
package com.selmedor.lingtong.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 崩溃日志：写到 getFilesDir()/crash/crash-时间.log，再交给原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler instance;
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private Context mContext;

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (instance == null)
			instance = new CrashHandler();
		return instance;
	}

	public void init(Context context) {
		mContext = context;
		Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
		if (h != this) // 再次 init 时不把自己当成原来的处理器
			mDefaultHandler = h;
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			Date now = new Date();
			File dir = new File(mContext.getFilesDir(), "crash");
			dir.mkdirs();
			// Milliseconds in the file name keep two crashes within the same second from sharing a
			// file.
			File file = new File(dir, "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(now) + ".log");
			PrintWriter pw = new PrintWriter(new FileWriter(file));
			pw.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now) + " " + thread.getName());
			ex.printStackTrace(pw);
			pw.close();
		} catch (Exception e) {
			// A write failure is only logged, so the previous handler below still receives the
			// exception.
			Log.e("CrashHandler", "写崩溃日志失败", e);
		}
		if (mDefaultHandler != null)
			mDefaultHandler.uncaughtException(thread, ex);
	}
}
