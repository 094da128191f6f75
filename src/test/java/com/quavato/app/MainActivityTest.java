/*
 * Exercises MainActivity end to end through AppTest's launch. Each test drives the activity with
 * intents, page messages, navigations, touches or back presses, then checks what the main WebView
 * loaded, which page is active, which dialogs showed, and what ended up in preferences and
 * cookies. Several tests set hang before launch so the first home load never finishes. That keeps
 * the page invisible over the launch background and lets idled main-looper time raise the recovery
 * dialog. Back handling is checked through the tmBackSwipe scripts that BackGesture evaluates,
 * read back with lastScript.
 */
package com.quavato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.activity.BackEventCompat;
import androidx.activity.OnBackPressedDispatcher;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {
    /**
     * Device id in the 32-hex-character shape; launch is expected to copy it from the cookie into
     * the reward_install_id preference and the install cookie.
     */
    private static final String DEVICE = "0123456789abcdef0123456789abcdef";

    /**
     * HTML the app rendered itself through the most recent loadDataWithBaseURL on the main page,
     * as opposed to a URL it loaded.
     */
    private String lastHtml() {
        return shadowOf(page).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void launchRendersMemberHomeBehindSplash() throws Exception {
        // The device cookie exists before launch, so launch can adopt it as the install id.
        CookieManager.getInstance().setCookie("https://primary.example", "tm_reward_device=" + DEVICE + "; Expires=Fri, 31 Dec 2038 23:59:59 GMT");
        // Holding the first load open lets the splash state be inspected before the page turns
        // visible.
        hang = true;
        launch();
        var load = shadowOf(page).getLastLoadDataWithBaseURL();
        assertEquals("https://primary.example/", load.baseUrl);
        // The rendered home lists its routes in a base element's data-tm-routes attribute, with
        // the primary origin first.
        assertTrue(load.data.contains("<head><base data-tm-routes=\"https://primary.example https://route-two.example"));
        // The WebView's parent carries the launch drawable while loading, and a solid header color
        // once the load ends.
        View backing = (View) page.getParent();
        assertEquals(R.drawable.tm_launch_background, shadowOf(backing.getBackground()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, page.getVisibility());
        assertEquals(DEVICE, prefs().getString("reward_install_id", ""));
        assertTrue(CookieManager.getInstance().getCookie("https://delta.example").contains("__Host-tm_reward_install=" + DEVICE));
        // Only after loads may finish does the page become VISIBLE and the backing switch to the
        // header color.
        device.finishLoads = true;
        device.settle(100);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(0xFF1A3D96, ((ColorDrawable) backing.getBackground()).getColor());
    }

    @Test
    public void invitationLinksReloadHomeWithReferral() throws Exception {
        // An accepted invitation reopens home on the primary origin, keeping ref and the fragment
        // and adding _open as digits, a dash and a counter; this first open ends in -1.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://alpha.example/?ref=" + CODE + "#join")));
        assertTrue(page.getUrl(), page.getUrl().matches("https://primary\\.example/\\?ref=" + CODE + "&_open=\\d+-1#join"));
        String opened = page.getUrl();
        // These three intents differ from an accepted link in host, path or action, and none of
        // them changes the page's URL.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/?ref=" + CODE)));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://beta.example/join?ref=" + CODE)));
        controller.newIntent(new Intent(Intent.ACTION_SEND, Uri.parse("https://beta.example/?ref=" + CODE)));
        assertEquals(opened, page.getUrl());
        // A ref not in the full code shape is dropped, but home still reopens, and the counter
        // after the dash moves from 1 to 2.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://beta.example/?ref=r123")));
        assertTrue(page.getUrl(), page.getUrl().matches("https://primary\\.example/\\?_open=\\d+-2"));
    }

    @Test
    public void campaignsOpenTrustedPagesInPlaceAndOthersInDialog() throws Exception {
        launch();
        // A trusted campaign is moved onto the primary origin, and a zhouyi path gets from=ad in
        // place of its own query.
        activity.openCampaign(Uri.parse("https://alpha.example/zhouyi/?id=1"));
        assertEquals("https://primary.example/zhouyi/?from=ad", page.getUrl());
        activity.openCampaign(Uri.parse("https://beta.example/?tab=gift"));
        assertEquals("https://primary.example/?tab=gift", page.getUrl());
        activity.openCampaign(Uri.parse("https://beta.example/activity?id=2"));
        assertEquals("https://primary.example/activity?id=2", page.getUrl());
        // Plain http and a URL with user info open nothing, so no dialog exists yet.
        activity.openCampaign(Uri.parse("http://other.example/promo"));
        activity.openCampaign(Uri.parse("https://user@other.example/promo"));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        // Any other https link loads in a dialog hosting its own WebView, while the main page
        // keeps its URL.
        activity.openCampaign(Uri.parse("https://other.example/promo"));
        WebView shown = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("https://other.example/promo", shadowOf(shown).getLastLoadedUrl());
        assertEquals("https://primary.example/activity?id=2", page.getUrl());
    }

    @Test
    public void slowFirstHomeOffersReopen() throws Exception {
        hang = true;
        launch();
        var first = shadowOf(page).getLastLoadDataWithBaseURL();
        // Twenty-five seconds of idle time with the load hanging is enough to raise the recovery
        // dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        AlertDialog recovery = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("首页加载时间较长，可以重新打开或使用离线挑码。", shadowOf(recovery).getMessage());
        assertTrue(device.tap("重新打开"));
        assertFalse(recovery.isShowing());
        // A different load record proves that reopening issued a new loadDataWithBaseURL, and the
        // new page is the bundled copy.
        assertNotSame(first, shadowOf(page).getLastLoadDataWithBaseURL());
        assertTrue(lastHtml().contains("data-tm-bundled"));
    }

    @Test
    public void offlinePickerShowsSavedPaletteAndLeadsHome() throws Exception {
        hang = true;
        launch();
        // The palette is stored after launch, so the picker must read it when it opens; the check
        // finds the value verbatim in the picker's script.
        prefs().edit().putString("pickerPalette", "eyJhIjoxfQ==").apply();
        // A localhost picker link and a retry link on a trusted host both lead back to the bundled
        // home; each pass waits for the recovery dialog again.
        for (String link : new String[] {"https://localhost/offline-picker", "https://alpha.example/?tm_retry=1"}) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
            assertTrue(device.tap("离线挑码"));
            assertTrue(lastHtml().contains("var saved = 'eyJhIjoxfQ==';"));
            assertEquals(View.VISIBLE, page.getVisibility());
            device.navigate(page, link);
            assertTrue(lastHtml().contains("data-tm-bundled"));
            assertEquals("https://primary.example/", page.getUrl());
        }
    }

    @Test
    public void zhouyiOpensOverlayFromHomeAndReturns() throws Exception {
        launch();
        // From home, the zhouyi path opens a second WebView as the active page rather than loading
        // in the main one.
        device.navigate(page, "https://primary.example/zhouyi/?from=me");
        WebView overlay = activity.activePage();
        assertNotSame(page, overlay);
        assertTrue(shadowOf(overlay).getLastLoadDataWithBaseURL().data.contains("<title>周易</title>"));
        device.settle(100);
        // tm_open_me from the overlay hands control back to the main page after the settle.
        device.navigate(overlay, "https://primary.example/?tm_open_me=1");
        device.settle(400);
        assertSame(page, activity.activePage());
        // This time the zhouyi path loads in the main page itself, and back then returns it to the
        // previous URL.
        device.navigate(page, "https://primary.example/zhouyi/");
        assertEquals("https://primary.example/zhouyi/", page.getUrl());
        assertTrue(lastHtml().contains("<title>周易</title>"));
        device.settle(100);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("https://primary.example/?tm_open_me=1", page.getUrl());
    }

    @Test
    public void trustedLinksRenderHomeOrLoadWithActions() throws Exception {
        launch();
        // A root link with a query renders home on the primary origin; another path on a trusted
        // host loads directly, with the actions bridge script evaluated.
        device.navigate(page, "https://beta.example/?tab=2");
        assertEquals("https://primary.example/?tab=2", page.getUrl());
        device.navigate(page, "https://beta.example/news");
        device.settle(100);
        assertEquals("https://beta.example/news", page.getUrl());
        assertTrue(lastScript(page).contains("QuavatoActionsPort"));
        // A failed load of that page falls back to home on the primary origin.
        device.fail(page, "https://beta.example/news");
        assertEquals("https://primary.example/", page.getUrl());
    }

    @Test
    public void installerLinkGoesToDownloadManager() throws Exception {
        launch();
        // An installer on a trusted host is queued with DownloadManager and confirmed by a toast;
        // on an untrusted host nothing is queued, so the count stays 1.
        device.navigate(page, "https://alpha.example/app.apk");
        assertEquals("已开始下载，可在系统通知中查看", ShadowToast.getTextOfLatestToast());
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        device.navigate(page, "https://other.example/app.apk");
        assertEquals(1, shadowOf(downloads).getRequestCount());
    }

    @Test
    public void storedDomainsExtendTrustAndRoutesWhileUnsignedManifestsAreRefused() throws Exception {
        launch();
        // DomainBridge is an inner class, so it is built on this activity instance.
        MainActivity.DomainBridge domains = activity.new DomainBridge();
        assertEquals("[]", domains.getDomains());
        // null, an oversized payload, a non-object and an envelope whose signature is refused each
        // fail, and the domain list stays empty.
        for (String envelope : new String[] {null, "{\"payload\":\"" + "A".repeat(16_000) + "\"}", "[]",
            "{\"payload\":\"eyJ2ZXJzaW9uIjo5fQ==\",\"signature\":\"AAAA\"}"})
            assertFalse(domains.applyManifest(envelope));
        assertEquals("[]", domains.getDomains());
        // The list is written straight to preferences with a duplicate and an http entry; the
        // https origin becomes trusted.
        prefs().edit().putString("remote_domains", "[\"https://new.example\",\"http://plain.example\",\"https://new.example\"]").commit();
        assertTrue(activity.trustedOrigins().contains("https://new.example"));
        device.navigate(page, "https://new.example/");
        // A stored origin's home lists only that origin as its route.
        assertTrue(lastHtml().contains("<base data-tm-routes=\"https://new.example\" href=\"https://new.example/\">"));
        // A port on the same host still renders with the portless base href.
        device.navigate(page, "https://new.example:8443/");
        assertTrue(lastHtml().contains("href=\"https://new.example/\">"));
    }

    @Test
    public void backFollowsPageScopeThenFallbacks() throws Exception {
        launch();
        prefs().edit().putString("remote_domains", "[\"https://primary.example\"]").commit();
        OnBackPressedDispatcher back = activity.getOnBackPressedDispatcher();
        // A gallery scope plus a prepared preview makes an edge drag a page-handled return. DOWN
        // at x = 4 lies in the 24 dp edge strip at the default density, and MOVE and UP at x = 300
        // give dx = 296 with no vertical change, so BackGesture sends commit carrying the preview,
        // and the activity does not finish.
        post("{\"id\":1,\"action\":\"backSwipeState\",\"scope\":\"gallery\",\"screen\":\"photos\"}");
        post("{\"id\":1,\"action\":\"prepareBackPreview\",\"screen\":\"album\"}");
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == MotionEvent.ACTION_DOWN ? 4 : 300, 200, 0));
        assertTrue(lastScript(page).contains("\"phase\":\"commit\""));
        assertTrue(lastScript(page).contains("\"preview\":\"album\""));
        assertFalse(activity.isFinishing());

        device.navigate(page, "https://primary.example/zhouyi/?from=me");
        WebView overlay = activity.activePage();
        post("{\"id\":2,\"action\":\"backSwipeState\",\"scope\":\"page\",\"screen\":\"zhouyi\"}");
        // The overlay has its own BackGesture starting at sequence 0. The started event takes it
        // to 1, and onBackPressed commits at progress 1 without starting again, because a drag is
        // already running.
        back.dispatchOnBackStarted(new BackEventCompat(0, 200, 0.1f, BackEventCompat.EDGE_LEFT));
        back.onBackPressed();
        assertTrue(lastScript(overlay).contains("\"phase\":\"commit\",\"progress\":1,\"sequence\":1"));
        // A finish for sequence 0 is stale and leaves the overlay active; the matching sequence 1
        // runs the live return and brings back the main page.
        post("{\"id\":3,\"action\":\"backSwipeFinished\",\"sequence\":0,\"returned\":true}");
        device.settle(400);
        assertSame(overlay, activity.activePage());
        post("{\"id\":3,\"action\":\"backSwipeFinished\",\"sequence\":1,\"returned\":true}");
        device.settle(400);
        assertSame(page, activity.activePage());

        device.navigate(page, "https://primary.example/zhouyi/?from=ad");
        device.settle(100);
        // With no page scope, back from the zhouyi page returns the main page to home.
        back.onBackPressed();
        assertEquals("https://primary.example/", page.getUrl());
        device.settle(100);
        // After a tm-book-picker entry is pushed, one back leaves the URL at home, and the next
        // finishes the activity.
        shadowOf(page).pushEntryToHistory("https://primary.example/#tm-book-picker");
        back.onBackPressed();
        assertEquals("https://primary.example/", page.getUrl());
        back.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void headerColorPersistsAndDrawsBehindStatusBar() throws Exception {
        launch();
        // A five-digit, a seven-digit, a named and a non-hex color each get an error reply.
        for (String color : new String[] {"#12345", "#1234567", "red", "#12345g"})
            assertTrue(post("{\"id\":1,\"action\":\"headerColor\",\"color\":\"" + color + "\"}").has("error"));
        // A valid color is stored and painted on the backing as opaque ARGB 0xFF204060, and
        // drawBehind evaluates a script setting --tm-status-top.
        post("{\"id\":2,\"action\":\"headerColor\",\"color\":\"#204060\",\"drawBehind\":true}");
        assertEquals(0xFF204060, prefs().getInt("header_color", 0));
        assertEquals(0xFF204060, ((ColorDrawable) ((View) page.getParent()).getBackground()).getColor());
        assertTrue(lastScript(page).startsWith("document.documentElement.style.setProperty('--tm-status-top'"));
    }
}
