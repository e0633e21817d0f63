/*
 * Copies this process's log lines into a daily file. It runs logcat on a daemon thread and keeps
 * only the lines tagged with this pid. start does nothing while the copying thread is alive.
 * getInstance only swaps the context used to find the files directory.
 */
package com.selmedor.lingtong.util;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 把本进程的 logcat 输出写到 getFilesDir()/log/logcat-日期.log
 */
public class LogcatHelper {

	private static LogcatHelper instance;
	private Context mContext;
	private Thread mDumper;
	/** 日志命令，输出中只留 pid 栏是本进程的行 */
	String cmds = "logcat -v time";

	private LogcatHelper() {
	}

	public static synchronized LogcatHelper getInstance(Context context) {
		if (instance == null)
			instance = new LogcatHelper();
		instance.mContext = context;
		return instance;
	}

	public synchronized void start() {
		if (mDumper != null && mDumper.isAlive())
			return;
		final String pid = String.valueOf(Process.myPid());
		final File dir = new File(mContext.getFilesDir(), "log");
		final String cmd = cmds;
		mDumper = new Thread(new Runnable() {
			@Override
			public void run() {
				// Fully qualified because android.os.Process is imported for myPid.
				java.lang.Process p = null;
				FileWriter out = null;
				try {
					p = Runtime.getRuntime().exec(cmd);
					dir.mkdirs();
					// The file opens in append mode and is named by the date when the thread
					// starts, so restarts on the same day add to one file.
					out = new FileWriter(new File(dir, "logcat-"
							+ new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log"), true);
					BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
					String line;
					while ((line = in.readLine()) != null) {
						// Matches the "(pid):" part of time-format lines, for example "( 1234):"
						// for pid 1234. "(12345):" does not match pid 2345, because only spaces
						// may come before the number.
						if (line.matches(".*\\(\\s*" + pid + "\\):.*")) {
							out.write(line + "\n");
							out.flush();
						}
					}
				} catch (IOException e) { // 没有 logcat 命令时只记一笔，应用照常运行
					Log.e("LogcatHelper", "logcat 无法运行: " + e.getMessage());
				} finally {
					try {
						if (out != null)
							out.close();
					} catch (IOException e) {
					}
					if (p != null)
						p.destroy();
				}
			}
		}, "LogcatHelper");
		mDumper.setDaemon(true);
		mDumper.start();
	}
}
