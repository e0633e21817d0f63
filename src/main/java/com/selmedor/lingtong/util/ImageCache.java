/*
 * Downloads images from URLs into a folder on external storage and decodes cached files into view
 * backgrounds. Each file is named by the MD5 hex of its URL plus the URL's extension. A single
 * shared instance owns a stack of pending URLs: addTask pushes onto it, and a background thread
 * started in the constructor polls it. That thread downloads through fetchDrawable and, on
 * success, saves the file path under the preference key main_bg. isExist and getCacheFileName
 * compute the same path, so callers can check the cache before queuing a download.
 */
package com.selmedor.lingtong.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.priratix.lingtong.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Stack;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageCache {
	private String TAG = "imageCache";
	public static final String ENCODE_MD5 = "MD5";
	private Context context;
	private View view;
	private static ImageCache instance = null;
	/**
	 * Pending downloads are popped from the top, so the most recently added URL is fetched first.
	 */
	private Stack<clsTask> mTasks = new Stack<clsTask>();// 待下载列表

	public interface LoadLiatener {
		void LoadEnd();// 下载完成
	}

	private class clsTask {
		public String mFilename;
		public String mURL;
	}

	// 构造
	private ImageCache() {
		
		// The worker loop never exits. It checks the stack every 100 ms. Each successful download
		// overwrites main_bg, so with several tasks the last one to finish wins.
		Thread thread = new Thread() {
			@Override
			public void run() {
				clsTask theTask = null;
				while (true) {
					
					do {
						if (mTasks.empty() == false) {
							break;
						}
						try {
							sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} while (true);
					theTask = mTasks.pop();
					if (theTask != null) {
						if (theTask.mURL != null) {
							theTask.mFilename = fetchDrawable(theTask.mURL);
							if (theTask.mFilename != null) {
								// Uses the context set by getInstance. A failed download leaves
								// main_bg unchanged.
								SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = prefs.edit();
								editor.putString("main_bg", theTask.mFilename);
								editor.commit();

							}
						}
					}
				}
			}
		};
		thread.start();
	}

	/**
	 * Creates the shared instance on the first call, using double-checked locking. On later calls
	 * the argument is ignored and the first context stays in use.
	 */
	public static ImageCache getInstance(Context context) {
		if (instance == null) {
			synchronized (ImageCache.class) {
				if (instance == null) {
					instance = new ImageCache();
					instance.context = context;
				}
			}
		}
		return instance;
	}

	/**
	 * Works like the one-argument form and also keeps the view. Once an instance exists, neither
	 * argument replaces the stored ones.
	 */
	public static ImageCache getInstance(Context context, View view) {
		if (instance == null) {
			synchronized (ImageCache.class) {
				if (instance == null) {
					instance = new ImageCache();
					instance.context = context;
					instance.view = view;
				}
			}
		}
		return instance;
	}

	/**
	 * Returns the cache path once the body of a 200 response is written to it. Returns null when no
	 * response arrived, the status is not 200 or the file could not be written.
	 */
	public String fetchDrawable(String urlString) {
		String filename = getCacheFileName(urlString);
		// 添加创建文件夹功能
		File theoutfile = new File(filename);
		theoutfile.getParentFile().mkdirs();

		HttpResponse response = null;
		HttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet(urlString);
		try {
			response = client.execute(request);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			HttpEntity httpEntity = response.getEntity();
			OutputStream outputStream = null;
			try {
				outputStream = new FileOutputStream(theoutfile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				filename = null;
			}
			// The stream is closed even when writeTo fails; in that case null is returned.
			if (outputStream != null) {
				try {
					httpEntity.writeTo(outputStream);
				} catch (IOException e) {
					e.printStackTrace();
					filename = null;
				}
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return filename;
			}
		} else {
			filename = null;
		}
		return filename;

	}

	public void loadImageFile(View  view,String filename) {
		Options opt = new Options();
		// Records the decoded bitmap's density as the default 160 dpi.
		opt.inDensity = DisplayMetrics.DENSITY_DEFAULT;
		Bitmap bm = BitmapFactory.decodeFile(filename,opt);
		// A missing or undecodable file makes decodeFile return null, and the view then falls back
		// to the bundled login_bg drawable.
		if (bm != null && bm.getHeight() > 0 && bm.getWidth() > 0) {
			BitmapDrawable bd = new BitmapDrawable(bm);
			Log.i("DEMO", "设置背景图");
			view.setBackgroundDrawable(bd);
		} else {
			Log.i("DEMO", "bitmap==" + bm);
			Log.i("DEMO", "没有设置");
			view.setBackgroundResource(R.drawable.login_bg);
		}
	}

	/**
	 * Returns true only for a non-null URL whose cache file exists. The file's size or
	 * completeness is not checked.
	 */
	public boolean isExist(String url) {
		boolean ret = false;
		if (url != null) {
			String filename = getCacheFileName(url);
			File file = new File(filename);
			if (file != null && file.exists()) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * The URL is only queued here; mFilename stays null until the worker thread fills it in.
	 */
	public void addTask(String url) {
		clsTask task = new clsTask();
		task.mURL = url;
		mTasks.push(task);
	}

	public String getCacheFileName(String url) {
		String filename = null;
		if (url != null) {
			// Creates only the lingtong folder itself, not any missing parents, and checks for it
			// on every call.
			filename = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "lingtong";
			File f = new File(filename);
			if (!f.exists()) {
				f.mkdir();
			}
			filename = filename + "/" + hex(url) + suffix(url);
		}
		return filename;

	}

	public static String hex(String str) {
		return hex(str, ENCODE_MD5);
	}

	public static String hex(String str, String method) {
		String dstr = null;
		MessageDigest md;
		try {
			md = MessageDigest.getInstance(method);
			// getBytes uses the platform default charset.
			md.update(str.getBytes());
			// Signum 1 keeps the value positive. toString(16) drops leading zeros, so an MD5 name
			// can be shorter than 32 characters.
			dstr = new BigInteger(1, md.digest()).toString(16);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		// Returns null when the named digest algorithm is unavailable.
		return dstr;

	}

	public static String suffix(String filename) {

		String st = "";
		int index = 0;
		try {
			// With no dot, index is -1 and substring throws. The catch then returns the empty
			// string, as it also does for a null name.
			index = filename.lastIndexOf('.');
			st = filename.substring(index, filename.length());
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("DEMO", "角标越界");
			Log.i("DEMO", "filename==" + filename + ",index==" + index);
		}
		return st;
	}

}
