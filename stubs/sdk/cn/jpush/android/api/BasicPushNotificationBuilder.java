// Stand-in for the JPush push service SDK's notification builder, which is not available here.
package cn.jpush.android.api;

import android.content.Context;

public class BasicPushNotificationBuilder {
	/** Notification.DEFAULT_* flags for pushed notifications */
	public int notificationDefaults;

	public BasicPushNotificationBuilder(Context context) {
	}
}
