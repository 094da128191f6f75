/*
 * The start: launches MainActivity under Robolectric as Android would, with an optional
 * ACTION_VIEW link (-Dlink=…), against the route server stand-in when -Droute.data names its data
 * folder, plays the steps of -Dmessages (a JSON array: an object is a page message posted from
 * the page on top; "open URL", "fail URL", "tap TEXT", "back", "grant" and "wait MILLIS" are what
 * a link, the network or the user would do), and prints what the app shows. -Dhang keeps every
 * page load from finishing until a "finish" step.
 */
package com.quavato.host;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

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
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true).get();
        Device device = new Device(activity);
        device.out = line -> System.out.println("[screen] " + line);
        device.finishLoads = !Boolean.getBoolean("hang");
        device.settle(3000);
        JSONArray messages = new JSONArray(System.getProperty("messages", "[]"));
        for (int index = 0; index < messages.length(); index++) {
            WebView page = device.page();
            String step = messages.get(index) instanceof String text ? text : "";
            String argument = step.substring(step.indexOf(' ') + 1);
            if (step.startsWith("open ")) device.navigate(page, argument);
            else if (step.startsWith("fail ")) device.fail(page, argument);
            else if (step.startsWith("tap ")) System.out.println("[tap] " + argument + ": " + device.tap(argument));
            else if (step.equals("back")) activity.getOnBackPressedDispatcher().onBackPressed();
            else if (step.equals("grant")) System.out.println("[grant] " + device.grant());
            else if (step.equals("finish")) device.finishLoads = true;
            else if (step.startsWith("wait ")) device.settle(Long.parseLong(argument));
            else device.post(page, messages.get(index).toString(), reply -> System.out.println("[reply] " + reply));
            device.settle(500);
        }
        device.settle(Long.getLong("wait", 2000L));
    }
}
