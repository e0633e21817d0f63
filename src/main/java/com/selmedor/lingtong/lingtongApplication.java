/*
 * Sets up process-wide services at launch (FIR SDK, JPush, crash handler and logcat capture) and
 * holds the logged-in UserData. getConfig reads this user's stored JSON settings from the
 * package-named preferences, keyed by user id, and setBuilder uses them to pick push notification
 * defaults while registering the user id as the push alias and saving it under "userid".
 * setUserData must be called before getConfig or setBuilder, since both read the user's id.
 */
package com.selmedor.lingtong;

import android.app.Application;
import android.app.Notification;
import android.content.SharedPreferences;
import android.util.Log;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.google.gson.Gson;
import com.selmedor.lingtong.model.Config;
import com.selmedor.lingtong.model.UserData;
import com.selmedor.lingtong.util.CrashHandler;
import com.selmedor.lingtong.util.LogcatHelper;

import im.fir.sdk.FIR;

import java.util.Set;

public class lingtongApplication extends Application {

    private UserData userData;
    /**
     * Empty by default; SelectPageActivity falls back to it when reading UserData throws.
     */
    public static String uid = "";

    @Override
    public void onCreate() {
        // 初始化 FIR.im SDK
        FIR.init(this);
        super.onCreate();
        //jpush消息推送
        JPushInterface.setDebugMode(false);
        //注册推送服务
        JPushInterface.init(this);
        //收集开发崩溃日志
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplicationContext());
        LogcatHelper.getInstance(this).start();
    }

    public void setUserData(UserData userData) {
        this.userData = userData;
    }

    /**
     * Returns true only when a stored config exists for this user and its voice value is 1; a
     * missing or empty entry gives false.
     */
    public boolean getConfig() {
        boolean isVoice = false;
        SharedPreferences shareConfig = getSharedPreferences(this.getPackageName(),MODE_PRIVATE);
        String userConfig = shareConfig.getString(userData.getId(), "");
        if(!userConfig.equals("")){
            Gson gson = new Gson();
            Config config = gson.fromJson(userConfig, Config.class);
            if(config.getVoice() == 1){
                isVoice = true;
            }else {
                isVoice = false;
            }
        }else{
            isVoice = false;
        }
        return isVoice;
    }

    /**
     * isVoice -1 defers to getConfig, 0 gives vibration and lights only, and any other value adds
     * sound; for example 2 gives sound, vibration and lights.
     */
    public void setBuilder(int isVoice) {
        //恢复被终止的极光推送服务
        if (JPushInterface.isPushStopped(this)){
            JPushInterface.resumePush(this);
        }
        //设置推送帐号
        JPushInterface.setAlias(this, userData.getId(), new TagAliasCallback() {
            @Override
            public void gotResult(int responseCode, String alias, Set<String> tags) {
                Log.i("PUSH", "设置别名 == " + responseCode);
            }
        });

        BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(this);
        if(isVoice == -1){
            if(getConfig()){
                builder.notificationDefaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;//全部都有
            }else {
                builder.notificationDefaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;//震动与灯光提醒
            }
        }else if(isVoice == 0){
            builder.notificationDefaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;//震动与灯光提醒
        }else{
            builder.notificationDefaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;//全部都有
        }
        JPushInterface.setDefaultPushNotificationBuilder(builder);// 设置通知栏样式



        // Same preferences file as getConfig; commit writes synchronously.
        SharedPreferences uidName = getSharedPreferences(this.getPackageName(), MODE_PRIVATE);
        SharedPreferences.Editor editor = uidName.edit();
        editor.putString("userid", userData.getId());
        editor.commit();
    }

    public UserData getUserData(){
        return userData;
    }

    /**
     * Ends the whole process at once rather than just finishing activities.
     */
    public void exitApp() {
        System.exit(0);
    }
}
