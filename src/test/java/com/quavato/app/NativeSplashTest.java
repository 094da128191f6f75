/*
 * Serves campaigns.json and two poster files from the route server's folder and checks the splash
 * dialog chosen at launch. The tests cover which splash campaign is picked, its countdown, what a
 * tap opens, and how splash-index in the ads preferences advances or resets. dialogWait lets each
 * launch wait for a dialog shown by background work.
 */
package com.quavato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.quavato.host.Device;

import java.nio.file.Files;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NativeSplashTest extends AppTest {
    /**
     * Posters are fetched from this base plus a 64-character name; FIRST and SECOND are both
     * written with the same PNG bytes.
     */
    private static final String POSTER = "https://cdn.example/api/campaign-image/";
    private static final String FIRST = "a".repeat(64), SECOND = "b".repeat(64);

    @Before
    public void serveData() throws Exception {
        serve();
        dialogWait = 3000;
        Files.createDirectories(root.resolve("campaign-image"));
        for (String name : new String[] {FIRST, SECOND})
            Files.write(root.resolve("campaign-image/" + name), Base64.getDecoder().decode(PNG));
    }

    private void campaigns(String items) throws Exception {
        Files.writeString(root.resolve("campaigns.json"), "{\"items\":[" + items + "]}");
    }

    /**
     * Finds a view showing the text in the latest dialog, only while that dialog is showing;
     * otherwise null.
     */
    private View shown(String text) {
        Dialog splash = ShadowDialog.getLatestDialog();
        return splash != null && splash.isShowing() ? Device.find(splash.getWindow().getDecorView(), text) : null;
    }

    @Test
    public void routedSplashShowsPosterWithCountdownAndOpensCampaign() throws Exception {
        // The home-slot item and the blank-titled splash are skipped, so the third item is shown
        // with its 3-second countdown.
        campaigns("{\"slot\":\"home\",\"title\":\"别处\"},{\"slot\":\"splash\",\"title\":\" \"}," +
            "{\"slot\":\"splash\",\"title\":\"春节\",\"splashSeconds\":3,\"link\":\"https://other.example/promo\"," +
            "\"images\":[\"" + POSTER + FIRST + "\",\"" + POSTER + SECOND + "\"]}");
        launch();
        assertTrue(shown("春节") != null);
        assertTrue(((TextView) shown("跳过开屏广告")).getText().toString().matches("跳过 \\([1-3]s\\)"));
        assertEquals(View.INVISIBLE, page.getVisibility());
        // Showing the first poster advances splash-index from 0 to 1.
        assertEquals(1, activity.getSharedPreferences("ads", 0).getInt("splash-index", 0));
        // A tap closes the splash, reveals the page and opens the untrusted link in a dialog
        // WebView.
        assertTrue(device.tap("春节"));
        assertEquals(null, shown("春节"));
        assertEquals("https://other.example/promo", shadowOf((android.webkit.WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.getVisibility());
    }

    @Test
    public void splashChoosesCampaignSlideOrTitleAndEndsOnBadPoster() throws Exception {
        // A poster over plain http ends the splash at once, and the page is visible.
        campaigns("{\"slot\":\"splash\",\"title\":\"坏图\",\"image\":\"http://cdn.example/poster.png\"}");
        launch();
        assertEquals(null, shown("坏图"));
        assertEquals(View.VISIBLE, page.getVisibility());

        // A javascript link is not followed; tapping the title splash shows its body in an alert
        // instead.
        campaigns("{\"slot\":\"splash\",\"title\":\"新春\",\"body\":\"欢迎回来\",\"link\":\"javascript:alert(1)\"}");
        launch();
        assertTrue(device.tap("新春\n\n欢迎回来"));
        assertEquals("欢迎回来", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // A stored index of 3 is past both posters, so it resets to 0.
        activity.getSharedPreferences("ads", 0).edit().putInt("splash-index", 3).commit();
        campaigns("{\"slot\":\"splash\",\"title\":\"轮播\",\"link\":\"https://other.example/\",\"images\":[\"" + POSTER + FIRST +
            "\",\"" + POSTER + SECOND + "\"],\"slides\":[{\"image\":\"" + POSTER + FIRST + "\",\"link\":\"https://beta.example/activity\"}]}");
        launch();
        assertEquals(0, activity.getSharedPreferences("ads", 0).getInt("splash-index", 3));
        device.settle(1600);
        // Tapping opens the slide's trusted link in the main page on the primary origin and closes
        // the splash.
        assertTrue(device.tap("轮播"));
        assertEquals("https://primary.example/activity", page.getUrl());
        assertFalse(shown("轮播") != null);
    }
}
