// Stand-in for the JPush push service SDK (cn.jpush.android.api), which is not available here.
// It sends nothing: it keeps the state the app gives it in public static fields a test can read.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
	/** last value given to setDebugMode */
	public static boolean debugMode;
	/** true once init was called */
	public static boolean initialised;
	/** true after stopPush, false again after resumePush */
	public static boolean stopped;
	/** last alias given to setAlias */
	public static String alias;
	/** last builder given to setDefaultPushNotificationBuilder */
	public static BasicPushNotificationBuilder builder;

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static void init(Context context) {
		initialised = true;
	}

	public static boolean isPushStopped(Context context) {
		return stopped;
	}

	public static void resumePush(Context context) {
		stopped = false;
	}

	public static void stopPush(Context context) {
		stopped = true;
	}

	/**
	 * Calls back at once with code 0; the JPush SDK answers later, once its server replies.
	 */
	public static void setAlias(Context context, String newAlias, TagAliasCallback callback) {
		alias = newAlias;
		if (callback != null)
			callback.gotResult(0, newAlias, null);
	}

	public static void setDefaultPushNotificationBuilder(BasicPushNotificationBuilder newBuilder) {
		builder = newBuilder;
	}
}
