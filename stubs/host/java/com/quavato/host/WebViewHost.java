/*
 * Stand-in for the device's WebView support of androidx.webkit, which Robolectric's WebView lacks:
 * Robolectric shadows that report message listeners and document-start scripts as supported and
 * keep what the app registers, so a run can post what native-actions.js would post.
 */
package com.quavato.host;

import android.webkit.WebView;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class WebViewHost {
    public static final Map<WebView, WebViewCompat.WebMessageListener> listeners = new HashMap<>();
    public static final Map<WebView, String> scripts = new HashMap<>();

    private WebViewHost() {
    }

    @Implements(WebViewFeature.class)
    public static class ShadowWebViewFeature {
        @Implementation
        public static boolean isFeatureSupported(String feature) {
            return true;
        }
    }

    @Implements(WebViewCompat.class)
    public static class ShadowWebViewCompat {
        @Implementation
        public static void addWebMessageListener(WebView page, String name, Set<String> origins, WebViewCompat.WebMessageListener listener) {
            listeners.put(page, listener);
        }

        @Implementation
        public static void removeWebMessageListener(WebView page, String name) {
            listeners.remove(page);
        }

        @Implementation
        public static ScriptHandler addDocumentStartJavaScript(WebView page, String script, Set<String> origins) {
            scripts.put(page, script);
            return () -> scripts.remove(page);
        }
    }
}
