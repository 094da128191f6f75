/*
 * Stand-in for the device around the app under Robolectric: it reports an installed WebView
 * package, plays the WebView's part of finishing each page load (Robolectric's WebView runs no
 * page), makes the navigations and load errors that a link or the network would, posts page
 * messages on QuavatoActionsPort as native-actions.js would, taps what a user would, and prints
 * what the app then shows: loaded pages, dialogs, the splash and toasts.
 */
package com.quavato.host;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

public final class Device {
    private final Activity activity;
    private final Map<WebView, Object[]> finished = new IdentityHashMap<>();
    private final List<Dialog> seenDialogs = new ArrayList<>();
    private int seenToasts;
    private WebView top;
    /**
     * False while the network keeps every page load from finishing.
     */
    public boolean finishLoads = true;
    /**
     * Receives every line that describes the screen; the start prints them.
     */
    public Consumer<String> out = line -> { };

    public Device(Activity activity) {
        this.activity = activity;
    }

    public static void installWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    /**
     * Runs the main looper for the given time, its clock keeping pace with the real one while
     * background threads work, and finishes every page load that a WebView on screen was given.
     */
    public void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        long last = System.currentTimeMillis();
        do {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (finishLoads)
                for (WebView page : webViews(activity.getWindow().getDecorView(), new ArrayList<>())) finishLoad(page);
            describe();
            if (page() != top) out.accept("on top " + (top = page()).getUrl());
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /**
     * The page on top: the last WebView of the activity's views, such as an overlay.
     */
    public WebView page() {
        List<WebView> pages = webViews(activity.getWindow().getDecorView(), new ArrayList<>());
        return pages.get(pages.size() - 1);
    }

    private static List<WebView> webViews(View view, List<WebView> found) {
        if (view instanceof WebView page) found.add(page);
        else if (view instanceof ViewGroup group)
            for (int index = 0; index < group.getChildCount(); index++) webViews(group.getChildAt(index), found);
        return found;
    }

    private void finishLoad(WebView page) {
        ShadowWebView shadow = shadowOf(page);
        ShadowWebView.LoadDataWithBaseURL data = shadow.getLastLoadDataWithBaseURL();
        String loaded = shadow.getLastLoadedUrl();
        Object[] seen = finished.computeIfAbsent(page, key -> new Object[2]);
        boolean newData = data != null && seen[0] != data, newUrl = loaded != null && seen[1] != loaded;
        seen[0] = data;
        seen[1] = loaded;
        if (!newData && !newUrl) return;
        boolean dataLast = newData && (!newUrl || data.historyUrl.equals(page.getUrl()));
        String url = dataLast ? data.historyUrl : loaded;
        out.accept("page " + url + (dataLast ? "\n" + data.data : ""));
        shadow.pushEntryToHistory(url);
        WebViewClient client = shadow.getWebViewClient();
        client.onPageStarted(page, url, null);
        client.onPageCommitVisible(page, url);
        client.onPageFinished(page, url);
    }

    private void describe() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (seenDialogs.contains(dialog) || !dialog.isShowing()) continue;
            seenDialogs.add(dialog);
            List<String> texts = new ArrayList<>();
            if (dialog instanceof AlertDialog alert) {
                texts.add(String.valueOf(shadowOf(alert).getTitle()));
                texts.add(String.valueOf(shadowOf(alert).getMessage()));
                for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE})
                    if (alert.getButton(which) != null) texts.add("[" + alert.getButton(which).getText() + "]");
            } else texts(dialog.getWindow().getDecorView(), texts);
            out.accept("dialog " + texts);
        }
        List<Toast> toasts = shadowOf(activity.getApplication()).getShownToasts();
        for (; seenToasts < toasts.size(); seenToasts++) out.accept("toast " + ShadowToast.getTextOfLatestToast());
    }

    private static void texts(View view, List<String> found) {
        if (view instanceof TextView text) found.add(text.getText().toString());
        else if (view instanceof android.widget.ImageView image) found.add("image " + image.getContentDescription());
        else if (view instanceof ViewGroup group)
            for (int index = 0; index < group.getChildCount(); index++) texts(group.getChildAt(index), found);
    }

    /**
     * A main-frame GET that a link on the page makes: the app's client may take it, else the page
     * loads it.
     */
    public void navigate(WebView page, String url) {
        if (!shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, request(url))) page.loadUrl(url);
    }

    /**
     * A main-frame load of the URL that fails, as when the network is down.
     */
    public void fail(WebView page, String url) {
        shadowOf(page).getWebViewClient().onReceivedError(page, request(url), null);
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Allows what the app asked for last in the system's permission dialog, as a user would;
     * returns whether it had asked.
     */
    public boolean grant() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) return false;
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    /**
     * Clicks the view of a shown dialog, or of the activity, whose text or description is the
     * given one; returns whether one was found.
     */
    public boolean tap(String text) {
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        roots.add(activity.getWindow().getDecorView());
        for (View root : roots) {
            View found = find(root, text);
            // A tap that the view itself doesn't take goes to the clickable view around it.
            while (found != null && !found.isClickable() && found.getParent() instanceof View parent) found = parent;
            if (found == null) continue;
            boolean clicked = found.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            return clicked;
        }
        return false;
    }

    /**
     * The first view under the given one whose text or description is the given text.
     */
    public static View find(View view, String text) {
        if (text.equals(String.valueOf(view.getContentDescription())) ||
            view instanceof TextView label && text.contentEquals(label.getText())) return view;
        if (view instanceof ViewGroup group)
            for (int index = 0; index < group.getChildCount(); index++) {
                View found = find(group.getChildAt(index), text);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Posts a message from the page's main frame at its own origin, as native-actions.js does, and
     * hands each reply to the consumer.
     */
    public void post(WebView page, String message, Consumer<String> replies) {
        Uri source = Uri.parse(page.getUrl() == null ? "https://localhost" : page.getUrl());
        WebViewHost.listeners.get(page).onPostMessage(page, new WebMessageCompat(message),
            Uri.parse(source.getScheme() + "://" + source.getEncodedAuthority()), true, new JavaScriptReplyProxy() {
                @Override public void postMessage(String reply) { replies.accept(reply); }
                @Override public void postMessage(byte[] reply) { }
            });
    }
}
