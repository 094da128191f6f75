package com.quavato.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import com.quavato.host.Device;
import com.quavato.host.RouteServer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Launches MainActivity on the device stand-in, as Android would, and plays the page's part.
 */
abstract class AppTest {
    static final String CODE = "r0123456789abcdef0123456789abcdef";
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView page;
    Device device;
    /**
     * Set before launch to keep every page load from finishing.
     */
    boolean hang;
    /**
     * How long a launch lets work that it began in the background show a dialog before the main
     * looper's clock moves on.
     */
    long dialogWait;
    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    /**
     * The route server's data folder, once serve has started it.
     */
    Path root;

    void serve() throws Exception {
        root = data.getRoot().toPath();
        RouteServer.start(root);
    }

    @After
    public void stopServing() {
        RouteServer.root = null;
    }

    void launch(Intent intent) throws Exception {
        Device.installWebView();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true);
        activity = controller.get();
        page = activity.getBridge().getWebView();
        device = new Device(activity);
        device.finishLoads = !hang;
        int dialogs = ShadowDialog.getShownDialogs().size();
        for (long end = System.currentTimeMillis() + dialogWait; System.currentTimeMillis() < end &&
            ShadowDialog.getShownDialogs().size() == dialogs; Thread.sleep(20)) shadowOf(Looper.getMainLooper()).idle();
        device.settle(1600);
    }

    void launch() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
    }

    /**
     * Posts a page message from the active page, as native-actions.js does, and returns the reply.
     */
    JSONObject post(String message) throws Exception {
        List<String> replies = new ArrayList<>();
        device.post(activity.activePage(), message, replies::add);
        for (int wait = 0; wait < 200 && replies.isEmpty(); wait++) device.settle(20);
        return new JSONObject(replies.get(0));
    }

    String lastScript(WebView view) {
        return shadowOf(view).getLastEvaluatedJavascript();
    }

    SharedPreferences prefs() {
        return activity.getPreferences(0);
    }
}
