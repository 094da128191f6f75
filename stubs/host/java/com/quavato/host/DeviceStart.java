/*
 * The start: launches MainActivity under Robolectric as Android would, with an optional
 * ACTION_VIEW link (-Dlink=…), against the route server stand-in when -Droute.data names its data
 * folder, posts the page messages of -Dmessages (a JSON array) from the active page, and prints
 * what the app shows.
 */
package com.quavato.host;

import android.content.Intent;
import android.net.Uri;

import com.quavato.app.MainActivity;

import java.nio.file.Paths;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DeviceStart {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        String data = System.getProperty("route.data", "");
        if (!data.isEmpty()) RouteServer.start(Paths.get(data).toAbsolutePath());
        Device.installWebView();
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Device device = new Device(activity);
        device.out = line -> System.out.println("[screen] " + line);
        device.settle(3000);
        JSONArray messages = new JSONArray(System.getProperty("messages", "[]"));
        for (int index = 0; index < messages.length(); index++) {
            device.post(activity.getBridge().getWebView(), messages.get(index).toString(), reply -> System.out.println("[reply] " + reply));
            device.settle(500);
        }
        device.settle(Long.getLong("wait", 2000L));
    }
}
