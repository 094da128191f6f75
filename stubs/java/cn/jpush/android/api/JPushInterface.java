/*
 * Stand-in for the JPush SDK, which no registry here serves: it keeps what the app hands it, so a
 * run can see whether push was started, stopped or resumed and with which config, and logs it.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

import cn.jpush.android.data.JPushConfig;

public final class JPushInterface {
    public static JPushConfig config;
    public static boolean stopped;

    private JPushInterface() {
    }

    public static void init(Context context, JPushConfig config) {
        JPushInterface.config = config;
        Log.i("JPush", "init appKey=" + config.appKey);
    }

    public static void stopPush(Context context) {
        stopped = true;
        Log.i("JPush", "stopPush");
    }

    public static void resumePush(Context context) {
        stopped = false;
        Log.i("JPush", "resumePush");
    }
}
