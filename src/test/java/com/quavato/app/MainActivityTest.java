package com.quavato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.quavato.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchRendersMemberHomeBehindSplash() throws Exception {
        Device.installWebView();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        WebView page = activity.getBridge().getWebView();
        var load = shadowOf(page).getLastLoadDataWithBaseURL();
        assertEquals("https://primary.example/", load.baseUrl);
        assertTrue(load.data.contains("<head><base data-tm-routes=\"https://primary.example https://route-two.example"));
        assertEquals(View.INVISIBLE, page.getVisibility());
        new Device(activity).settle(2000);
        assertEquals(View.VISIBLE, page.getVisibility());
    }
}
