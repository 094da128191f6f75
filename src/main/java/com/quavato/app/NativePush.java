/*
 * Fetches a push runtime config from the server on a background thread, then on the UI thread
 * either registers with JPush or stops push when the server turns it off. JPush can carry optional
 * Xiaomi, Meizu and FCM channel settings. refresh throttles requests per origin to one a minute.
 * The sequence counter drops responses that a newer refresh or close has superseded. Three
 * preference flags persist user consent and registration: pushAsked, pushConsent and
 * pushRegistered. If consent is given but the Android 13+ notification permission is missing, the
 * permission is requested with PERMISSION, and permissionResult then starts push once it is
 * granted.
 */
package com.quavato.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.data.JPushConfig;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class NativePush {
    /**
     * Request code passed to requestPermissions when the consent dialog needs the notification
     * permission.
     */
    static final int PERMISSION = 219;

    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final MainActivity host;
    private final SharedPreferences prefs;
    /**
     * An empty appKey means push is off; permissionResult and the dialog's positive button both
     * check it before starting.
     */
    private String origin = "", appKey = "";
    private JSONObject channels;
    /**
     * elapsedRealtime of the last request that was sent, used for the 60-second throttle.
     */
    private long checked;
    /**
     * Generation counter bumped by each refresh and by close, so an older pending UI callback
     * compares unequal and is ignored.
     */
    private int sequence;
    /**
     * True while the consent dialog is open, so repeated refreshes cannot stack a second dialog.
     */
    private boolean prompting;
    /**
     * Keeps JPush init to one call until a disabled config resets it.
     */
    private boolean started;

    NativePush(MainActivity host) {
        this.host = host;
        prefs = host.getPreferences(Context.MODE_PRIVATE);
    }

    void close() {
        // Bumping first invalidates any result already queued for the UI thread; after shutdown,
        // refresh returns at once.
        sequence += 1;
        io.shutdownNow();
    }

    void refresh(String origin) {
        final long now = SystemClock.elapsedRealtime();
        // Example: the same origin 30 s after the last request is skipped, while 61 s later or a
        // different origin sends a new one; checked is set before the request, so failures are
        // throttled too.
        if (io.isShutdown() || (origin.equals(this.origin) && now - checked < 60000L)) return;
        this.origin = origin;
        checked = now;
        final int generation = ++sequence;
        io.execute(() -> {
            HttpsURLConnection connection = null;
            try {
                connection = (HttpsURLConnection) new URL(origin + "/api/native/runtime?platform=android&build=29826181").openConnection();
                // Redirects are not followed, so a 3xx fails the 200 check and the task ends
                // silently.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setConnectTimeout(4000);
                connection.setReadTimeout(4000);
                if (connection.getResponseCode() != 200) return;
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[2048];
                    for (int read; (read = input.read(buffer)) != -1;) {
                        // Bodies over 32 KiB abort without applying anything; finally still
                        // disconnects.
                        if (response.size() + read > 32 * 1024) return;
                        response.write(buffer, 0, read);
                    }
                }
                JSONObject json = new JSONObject(response.toString("UTF-8"));
                // A missing features.push throws, the catch swallows it, and push state stays as
                // it was.
                boolean pushEnabled = json.getJSONObject("features").getBoolean("push");
                String remoteKey = json.optString("appKey");
                // An enabled config needs exactly 24 hex digits in any case, or it is dropped; a
                // disabled one passes an empty key, which apply treats as turning push off.
                if (pushEnabled && !remoteKey.matches("(?i)[a-f0-9]{24}")) return;
                host.runOnUiThread(() -> {
                    if (generation == sequence && !host.isFinishing() && !host.isDestroyed()) apply(pushEnabled ? remoteKey : "", json.optJSONObject("channels"));
                });
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    private void apply(String appKey, JSONObject channels) {
        this.appKey = appKey;
        this.channels = channels;
        if (appKey.isEmpty()) {
            if (prefs.getBoolean("pushRegistered", false)) {
                JPushInterface.stopPush(host);
                configureFcm(false);
                prefs.edit().putBoolean("pushRegistered", false).apply();
            }
            started = false;
            return;
        }
        if (prompting) return;
        // Below API 33 posting notifications needs no runtime permission, so it counts as allowed.
        boolean notificationsAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || host.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        if (notificationsAllowed && prefs.getBoolean("pushConsent", false)) {
            start();
            return;
        }
        // Either button sets pushAsked, so the dialog appears at most once; after consent, a later
        // grant is picked up here because pushConsent is true.
        if (prefs.getBoolean("pushAsked", false)) return;
        prompting = true;
        new AlertDialog.Builder(host).setTitle("接收通知").setMessage("允许二哥挑码通过系统推送发送通知？").setNegativeButton("暂不开启", (dialog, which) -> prefs.edit().putBoolean("pushAsked", true).apply()).setPositiveButton("允许", (dialog, which) -> {
            // Reads the field, not the captured key, so a tap is ignored if a refresh disabled
            // push while the dialog was open.
            if (this.appKey.isEmpty()) return;
            prefs.edit().putBoolean("pushAsked", true).putBoolean("pushConsent", true).apply();
            if (!notificationsAllowed) host.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION);
            else start();
        }).setOnDismissListener(dialog -> prompting = false).show();
    }

    /**
     * Only acts on API 33+, since below that the dialog path calls start directly.
     */
    void permissionResult() {
        if (!appKey.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && host.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) start();
    }

    private void configureFcm(boolean enabled) {
        // Skips FirebaseMessaging entirely when no Firebase app has been initialized in this
        // process.
        if (!FirebaseApp.getApps(host).isEmpty()) FirebaseMessaging.getInstance().setAutoInitEnabled(enabled);
    }

    private void start() {
        if (started) return;
        JPushConfig config = new JPushConfig();
        config.setjAppKey(appKey);
        if (channels != null) {
            // Missing id or key fields become empty strings through optString.
            JSONObject xiaomi = channels.optJSONObject("xiaomi"), meizu = channels.optJSONObject("meizu");
            if (xiaomi != null) {
                config.setXmAppId(xiaomi.optString("id"));
                config.setXmAppKey(xiaomi.optString("key"));
            }
            if (meizu != null) {
                config.setMzAppId(meizu.optString("id"));
                config.setMzAppKey(meizu.optString("key"));
            }
            JSONObject fcm = channels.optJSONObject("fcm");
            // Firebase is initialized at most once per process; later fcm settings are ignored
            // once an app exists.
            if (fcm != null && FirebaseApp.getApps(host).isEmpty()) {
                try {
                    FirebaseOptions options = new FirebaseOptions.Builder()
                            .setApplicationId(fcm.getString("app"))
                            .setProjectId(fcm.getString("project"))
                            .setGcmSenderId(fcm.getString("sender"))
                            .setApiKey(fcm.getString("key"))
                            .build();
                    FirebaseApp.initializeApp(host, options);
                } catch (JSONException | IllegalArgumentException ignored) {
                    Log.w("NativePush", "Invalid FCM client configuration");
                }
            }
        }
        // Re-enables FCM auto-init, which apply switches off when push is disabled.
        configureFcm(true);
        JPushInterface.init(host.getApplicationContext(), config);
        // Undoes any earlier stopPush from a disabled config.
        JPushInterface.resumePush(host.getApplicationContext());
        // Persisted so a later disabled config knows there is a registration to stop.
        prefs.edit().putBoolean("pushRegistered", true).apply();
        started = true;
    }
}
