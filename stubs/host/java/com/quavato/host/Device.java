/*
 * Stand-in for the device around the app under Robolectric: it reports an installed WebView
 * package, plays the WebView's part of finishing each page load (Robolectric's WebView runs no
 * page), posts page messages on QuavatoActionsPort as native-actions.js would, and prints what
 * the app then shows: loaded pages, dialogs, the splash and toasts.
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

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

public final class Device {
    private final Activity activity;
    private final Map<WebView, Object[]> finished = new IdentityHashMap<>();
    private final List<Dialog> seenDialogs = new ArrayList<>();
    private int seenToasts;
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
     * Runs the main looper for the given time while background threads work, finishing every
     * page load that a WebView on screen was given.
     */
    public void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (WebView page : webViews(activity.getWindow().getDecorView(), new ArrayList<>())) finishLoad(page);
            describe();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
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
