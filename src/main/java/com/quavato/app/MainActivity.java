/*
 * Hosts a Capacitor bridge WebView that renders bundled member-home and Zhouyi pages under a
 * remembered storage origin, while the pages send service calls to one of several HTTPS route
 * origins. A custom BridgeWebViewClient intercepts main-frame navigations. Trusted home URLs are
 * re-rendered from member-home.html through loadDataWithBaseURL with an injected base tag, the
 * Zhouyi path is rendered from zhouyi.html either in place or in an overlay WebView, and /app.apk
 * links are sent to DownloadManager. The page stays invisible behind a native splash until the
 * first home commits, and a 25-second watchdog then offers a reload or the offline picker. Fields
 * such as storageOrigin, memberServiceOrigin, offlineHome, openingAdNavigation and zhouyiView are
 * shared by all these paths. A signed manifest posted through the QuavatoDomains JavaScript
 * interface extends the trusted and routable origins kept in preferences.
 */
package com.quavato.app;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.BackEventCompat;
import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most members depend on the bridge that super.onCreate builds. When it is missing, onCreate
 * returns early and push, splash and actions stay null, which is why several callbacks test them
 * first.
 */
public class MainActivity extends BridgeActivity {
    private static final String ZHOUYI_PREVIEW = "http://127.0.0.1:18783/zhouyi/?from=me&preview=1";
    private static final String DEFAULT_HOME = "https://primary.example";
    /**
     * Fallback route list that serviceRoutes returns when the stored remote domains yield no valid
     * origin. Its first entry equals DEFAULT_HOME.
     */
    private static final String[] DEFAULT_ROUTES = {
        DEFAULT_HOME,
        "https://route-two.example",
        "https://route-three.example",
        "https://route-four.example"
    };
    /**
     * Base64 X.509 public key that applyManifest uses to check the SHA256withRSA signature on
     * domain manifests.
     */
    private static final String DOMAIN_KEY =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApy/Q07PFYcU6MMPu//tR4SzobEEBeputmgs0RxShUQFAnIPW/PedPuC8Rix6M/8Dsf+5d50wIOqcBufYyGCDI7BTSk2GfIDR1+iBvx5Gq+eo5HTsw6PZNmBqk1WCj43zC1A+zNsrLL/3nvHzYE7vssQFcNlaPdHjVsSHYNfEUgSX9LG4VKm0++fNQEkaGrO0wSIe3R6LdB02Cx98EcFsocZiM8FXb8llXZ8UdMQVfXS3/+TqZUBJPImxiQGSpalMbgmIha7IJUbNBqs8OhRbfCV5vT7cu/VzOOqe0qhI2H1pygO93VmpSz6hh4nqmQRhXYhCHwb/D5Kkf5B0HzkhFwIDAQAB";
    /**
     * Opaque ARGB colour painted behind the window. It is also the status bar colour until the
     * first home has been revealed.
     */
    private static final int START_BACKGROUND = 0xFFF2F2F7;
    /**
     * Text of member-home.html, read on the first loadMemberHome and reused for every later load.
     */
    private String memberHome;
    private NativeActions actions;
    /**
     * Script from campaign-compat.js, evaluated after a home finishes loading. It stays null when
     * the asset cannot be read, and injection is then skipped.
     */
    private String campaignCompat;
    /**
     * Stays true until revealHome accepts the first trusted or storage home. While true, the
     * header shows the launch background and the watchdog may be armed.
     */
    private boolean firstHome = true;
    private boolean headerBehindStatusBar;
    /**
     * Top system-bar inset in physical pixels. updateHeaderInset converts it to CSS pixels.
     */
    private int headerInsetPx;
    /**
     * Set when the watchdog fires but its dialog cannot appear yet. The splash-finish callback and
     * onWindowFocusChanged re-run the watchdog while this is set.
     */
    private boolean homeExpired;
    /**
     * backGesture always drives the active page. homeBackGesture holds the main page's handler
     * while the Zhouyi overlay has its own.
     */
    private BackGesture backGesture;
    private BackGesture homeBackGesture;
    /**
     * Random per-activity id, given to bundled pages as window.tmOpeningSession.
     */
    private final String openingSession = UUID.randomUUID().toString();
    private AlertDialog homeRecovery;
    private int headerColor;
    /**
     * Watchdog runnable posted on homeHandler; it is null when no wait is armed.
     */
    private Runnable homeTimeout;
    private NativeSplash splash;
    private final long launchStart = SystemClock.elapsedRealtime();
    private NativePush push;
    /**
     * Deep link accepted by acceptsLink. takeInvitation consumes it exactly once.
     */
    private Uri invitation;
    /**
     * storageOrigin is the authority that bundled pages are loaded under, restored from
     * last_home_origin. memberServiceOrigin is the route written into the page's base tag.
     */
    private String storageOrigin = DEFAULT_HOME;
    private String memberServiceOrigin = DEFAULT_HOME;
    /**
     * Overlay WebView for bundled Zhouyi. It is non-null only between openZhouyiOnParent and
     * closeZhouyi, and activePage prefers it.
     */
    private WebView zhouyiView;
    private boolean returningFromZhouyi;
    /**
     * Set while a campaign drives the main view to a home, Zhouyi or /activity page. It keeps the
     * page hidden and back gestures off until onPageFinished clears it.
     */
    private boolean openingAdNavigation;
    /**
     * True while the offline picker is shown. It suppresses invitations, error rerouting, push
     * refresh and the watchdog.
     */
    private boolean offlineHome;

    /**
     * Keeps only ACTION_VIEW links that pass acceptsLink. If an online home exists, the link is
     * applied at once; otherwise it waits for the next home's onPageFinished.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri uri = intent == null ? null : intent.getData();
        if (uri != null && Intent.ACTION_VIEW.equals(intent.getAction()) && acceptsLink(uri)) {
            invitation = uri;
            if (!offlineHome && actions != null)
                openInvitation(getBridge().getWebView(), getBridge().getWebView().getUrl());
        }
    }

    private boolean acceptsLink(Uri uri) {
        return NativeActions.ORIGINS.contains(uri.getScheme() + "://" + uri.getEncodedAuthority()) &&
            ("".equals(uri.getPath()) || "/".equals(uri.getPath())) && uri.toString().length() <= 4096;
    }

    /**
     * Returns false and keeps the pending link unless one exists and the current page is a storage
     * or trusted home. onPageFinished then falls through to actions.loaded.
     */
    private boolean openInvitation(WebView webView, String currentUrl) {
        if (invitation == null || currentUrl == null ||
            !isStorageHome(Uri.parse(currentUrl)) && !trustedHome(Uri.parse(currentUrl))) return false;
        loadMemberHome(webView, takeInvitation(currentUrl), memberServiceOrigin);
        return true;
    }

    private String takeInvitation(String currentUrl) {
        if (invitation == null) return currentUrl;
        Uri link = invitation;
        invitation = null;
        Uri.Builder builder = Uri.parse(currentUrl).buildUpon().path("/").clearQuery()
            .encodedFragment(link.getEncodedFragment());
        String code = link.getQueryParameter("ref");
        if (code != null && code.matches("r[0-9a-f]{32}")) builder.appendQueryParameter("ref", code);
        return builder.appendQueryParameter("_open", System.currentTimeMillis() + "-" + (++navigationSerial)).build().toString();
    }

    /**
     * Releases resources in order: watchdog and dialog, then the Zhouyi overlay, then push, splash
     * and native actions, before super destroys the bridge.
     */
    @Override
    public void onDestroy() {
        cancelHomeWait();
        closeZhouyi();
        if (push != null) push.close();
        if (splash != null) splash.close();
        if (actions != null) actions.close();
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Hardware acceleration is left off only on API 28 x86 devices that also report arm64 support.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.P ||
            !Build.SUPPORTED_ABIS[0].startsWith("x86") || !Arrays.asList(Build.SUPPORTED_ABIS).contains("arm64-v8a"))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // The acceleration flag above is applied before super.onCreate sets up the bridge and its
        // views.
        super.onCreate(savedInstanceState);
        WebView.setWebContentsDebuggingEnabled(false);
        if (getBridge() == null) return;
        Intent launch = getIntent();
        // A deep link is taken from the launch intent only on a fresh start, not when restoring
        // saved state.
        if (savedInstanceState == null && launch != null && Intent.ACTION_VIEW.equals(launch.getAction()) &&
            launch.getData() != null && acceptsLink(launch.getData())) invitation = launch.getData();
        push = new NativePush(this);
        // Exposes the domain list and the signed-manifest entry point to page script as
        // QuavatoDomains.
        getBridge().getWebView().addJavascriptInterface(new DomainBridge(), "QuavatoDomains");
        WebView webView = getBridge().getWebView();
        backGesture = new BackGesture(webView, getWindow());
        // When the splash finishes, this reveals a home that has already committed. It also
        // replays a watchdog that expired while the splash was up, and signals the page that
        // opening is ready.
        splash = new NativeSplash(this, () -> {
            revealCommittedHome(webView);
            if (homeExpired && homeTimeout != null) homeTimeout.run();
            notifyOpeningReady(webView);
        });
        // Predictive back is routed into BackGesture. The drag starts only when page back is
        // allowed, progress and cancel are forwarded, and a completed back calls systemBack with
        // fallback.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            public void handleOnBackStarted(BackEventCompat event) {
                if (canUsePageBack()) backGesture.startSystemDrag();
            }

            public void handleOnBackProgressed(BackEventCompat event) {
                backGesture.progressSystemDrag(event.getProgress());
            }

            public void handleOnBackCancelled() {
                backGesture.cancelSystemDrag();
            }

            public void handleOnBackPressed() {
                backGesture.systemBack(this::fallback);
            }

            // Resolves back in this order. An open overlay is closed. An in-place Zhouyi page
            // returns to the member home: the root if opened from an ad, else /?tm_open_me=1. A
            // book picker or stats fragment steps back to its base entry. Anything else goes to
            // the next handler.
            private void fallback() {
                if (zhouyiView != null) {
                    returnFromZhouyi();
                    return;
                }
                String activeUrl = webView.getUrl();
                if (activeUrl != null && isBundledZhouyi(Uri.parse(activeUrl))) {
                    loadMemberHome(webView, storageOrigin +
                        ("ad".equals(Uri.parse(activeUrl).getQueryParameter("from")) ? "/" : "/?tm_open_me=1"), memberServiceOrigin);
                    return;
                }
                if (activeUrl != null && (activeUrl.endsWith("#tm-book-picker") ||
                    activeUrl.endsWith("#tm-book-stats")) && webView.canGoBack()) {
                    WebBackForwardList history = webView.copyBackForwardList();
                    // Example: current …/#tm-book-picker at history index 3, with entry 2 at …/
                    // and no fragment. Both strip to the same URI, so goBack is used.
                    int index = history.getCurrentIndex() - 1;
                    if (index >= 0 && Uri.parse(activeUrl).buildUpon().fragment(null).build()
                        .equals(Uri.parse(
                        history.getItemAtIndex(index).getUrl()).buildUpon().fragment(null).build())) {
                        webView.goBack();
                        return;
                    }
                }
                // Disabling this callback for the nested dispatch lets the next callback or the
                // default action run instead of re-entering this one. finally re-enables it even
                // if that throws.
                setEnabled(false);
                try { getOnBackPressedDispatcher().onBackPressed(); } finally { setEnabled(true); }
            }
        });
        // The page starts invisible on the start background. revealCommittedHome shows it once a
        // home has committed and the splash has finished.
        webView.setBackgroundColor(START_BACKGROUND);
        webView.setVisibility(View.INVISIBLE);
        watchFirstHome(webView);
        headerColor = getPreferences(MODE_PRIVATE).getInt("header_color", 0xFF1A3D96);
        applyHeaderColor();
        String savedOrigin = getPreferences(MODE_PRIVATE).getString("last_home_origin", DEFAULT_HOME);
        // A saved origin that fails validServiceOrigin falls back to DEFAULT_HOME.
        storageOrigin = validServiceOrigin(savedOrigin) ? savedOrigin : DEFAULT_HOME;
        // Reward cookies are written for every trusted origin before the first page load.
        prepareRewardCookies(storageOrigin, trustedOrigins());
        // The \A delimiter matches only at the start of input, so next() returns the whole asset
        // as one token.
        try (InputStream input = getAssets().open("campaign-compat.js");
             Scanner scanner = new Scanner(input, "UTF-8").useDelimiter("\\A")) {
            campaignCompat = scanner.next();
        } catch (IOException exception) {
            android.util.Log.e("Campaign", "Missing campaign assets", exception);
        }
        String currentAgent = webView.getSettings().getUserAgentString();
        // The appended tokens let page script detect native splash support, opening-ready support
        // and the build.
        webView.getSettings().setUserAgentString(currentAgent + " QuavatoNativeSplash/1 QuavatoOpeningReady/1" + " QuavatoBuild/android-29826181");
        actions = new NativeActions(this);
        actions.attach(getBridge().getWebView());
        // Every download the WebView offers is passed to downloadInstaller, which acts only on
        // /app.apk from trusted origins.
        webView.setDownloadListener((url, agent, disposition, mimeType, bytes) -> downloadInstaller(Uri.parse(url)));
        getBridge().setWebViewClient(new BridgeWebViewClient(getBridge()) {
            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                backGesture.resetDocument();
                super.onPageStarted(view, url, favicon);
            }
            // Updates the inset and reveals the home as soon as the first frame commits, ahead of
            // onPageFinished.
            @Override public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                if (headerBehindStatusBar) updateHeaderInset(view);
                revealHome(view, url);
            }
            @Override public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Ignores finish events for a URL that is no longer current, such as one
                // superseded by a newer load.
                if (url == null || !url.equals(view.getUrl())) return;
                if (headerBehindStatusBar) updateHeaderInset(view);
                // Campaign script is injected only into pages that revealHome accepts as a home.
                if (revealHome(view, url) && campaignCompat != null) view.evaluateJavascript(campaignCompat, null);
                // An ad-driven navigation ends here, which re-enables reveal, the ready signal and
                // page back.
                openingAdNavigation = false;
                revealCommittedHome(view);
                notifyOpeningReady(view);
                // A pending invitation wins. actions.loaded runs only when no invitation load was
                // started, and never in offline mode.
                if (!offlineHome && !openInvitation(view, url))
                    actions.loaded(view, url);
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // A main-frame error on a trusted home is handled by re-rendering the bundled home
                // under storageOrigin instead of showing the error page.
                if (request.isForMainFrame() && trustedHome(request.getUrl()) && !offlineHome) {
                    loadMemberHome(view, storageOrigin + "/", memberServiceOrigin);
                    return;
                }
                super.onReceivedError(view, request, error);
            }
            // Main-frame checks run in this order. A GET to Zhouyi opens bundled Zhouyi. A GET to
            // the storage home from in-place Zhouyi reloads the home. The offline-picker URL
            // reloads the home, and tm_retry=1 from offline mode does too. A GET to /app.apk
            // downloads. Trusted origins either render the bundled home for a root GET or load
            // normally with actions attached. Everything else goes to Capacitor.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (request.isForMainFrame()) {
                    if ("GET".equals(request.getMethod()) && isBundledZhouyi(uri)) {
                        loadZhouyi(view, uri.toString());
                        return true;
                    }
                    String currentUrl = view.getUrl();
                    if ("GET".equals(request.getMethod()) && isStorageHome(uri) &&
                        currentUrl != null && isBundledZhouyi(Uri.parse(currentUrl))) {
                        loadMemberHome(view, uri.toString(), memberServiceOrigin);
                        return true;
                    }
                    if ("https://localhost/offline-picker".equals(uri.toString())) {
                        loadMemberHome(view, storageOrigin + "/", memberServiceOrigin);
                        return true;
                    }
                    if (offlineHome && trustedHome(uri) && "1".equals(uri.getQueryParameter("tm_retry"))) {
                        offlineHome = false;
                        loadMemberHome(view, storageOrigin + "/", memberServiceOrigin);
                        return true;
                    }
                    if ("GET".equals(request.getMethod()) && downloadInstaller(uri)) return true;
                    String origin = uri.getScheme() + "://" + uri.getEncodedAuthority();
                    if (NativeActions.ORIGINS.contains(origin) || isTrustedDomain(uri)) {
                        if ("GET".equals(request.getMethod()) && ("/".equals(uri.getPath()) || "".equals(uri.getPath()))) {
                            // The two-argument form makes the link's own origin the preferred
                            // service route when it is in the route list.
                            loadMemberHome(view, uri.toString());
                            return true;
                        }
                        actions.attach(view);
                        return false;
                    }
                }
                return super.shouldOverrideUrlLoading(view, request);
            }
        });
        // serviceRoutes never returns an empty list, so get(0) always exists. The splash starts
        // against that route, and the home then loads with any pending invitation applied.
        splash.awaitRoute();
        String serviceOrigin = serviceRoutes().get(0);
        startRoutedSplash(serviceOrigin);
        loadMemberHome(webView, takeInvitation(storageOrigin + "/"), serviceOrigin);
    }

    /**
     * Any new touch cancels a pending splash step. When BackGesture claims the event, the callback
     * it is given sends an ACTION_CANCEL copy down the normal chain so child views stop tracking,
     * recycles the copy, and the original is consumed.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (splash != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) splash.cancelPending();
        if (backGesture != null && backGesture.onTouch(event, canUsePageBack(), () -> {
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            try { super.dispatchTouchEvent(cancel); } finally { cancel.recycle(); }
        })) return true;
        return super.dispatchTouchEvent(event);
    }

    /**
     * Page back needs a finished splash, no ad navigation and a visible active page. It assumes
     * splash exists, which holds after onCreate completes with a bridge.
     */
    private boolean canUsePageBack() {
        return splash.isFinished() && !openingAdNavigation && activePage().getVisibility() == View.VISIBLE;
    }

    WebView activePage() {
        return zhouyiView == null ? getBridge().getWebView() : zhouyiView;
    }

    /**
     * Like the next two methods, this forwards to whichever BackGesture is current, so calls made
     * while the overlay is open act on the overlay's gesture.
     */
    void setBackSwipeScope(String kind, String scope) {
        backGesture.setScope(kind, scope);
    }

    void prepareBackPreview(String url) {
        if (canUsePageBack()) backGesture.preparePreview(url);
    }

    void finishBackSwipe(int motionId, boolean completed) {
        backGesture.finishAnimation(motionId, completed);
    }

    /**
     * Counter in each _open value, so two opens in the same millisecond still differ.
     */
    private long navigationSerial;
    @Override
    public void onPause() {
        if (splash != null) splash.cancelPending();
        super.onPause();
    }

    /**
     * Persists only a changed colour but always reapplies it, because the result also depends on
     * firstHome and headerBehindStatusBar.
     */
    void setHeaderColor(int color) {
        if (color != headerColor) {
            headerColor = color;
            getPreferences(MODE_PRIVATE).edit().putInt("header_color", color).apply();
        }
        applyHeaderColor();
    }

    /**
     * Before the first home, the WebView's parent shows the launch drawable and the bar uses
     * START_BACKGROUND; afterwards the parent takes headerColor. The status bar colour is set only
     * below API 35, and is transparent when the header draws behind it. Icons turn dark when
     * luminance exceeds 0.45, as for START_BACKGROUND.
     */
    private void applyHeaderColor() {
        Window window = getWindow();
        int barColor = firstHome ? START_BACKGROUND : headerColor;
        window.getDecorView().setBackgroundColor(START_BACKGROUND);
        View backing = (View) getBridge().getWebView().getParent();
        if (firstHome) backing.setBackgroundResource(R.drawable.tm_launch_background);
        else backing.setBackgroundColor(barColor);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(headerBehindStatusBar ? Color.TRANSPARENT : barColor);
        }
        WindowCompat.getInsetsController(window, window.getDecorView())
            .setAppearanceLightStatusBars(Color.luminance(barColor) > 0.45);
    }

    /**
     * Runs only when the main page can be seen. The script acts once per document, and only on
     * pages marked data-tm-bundled. It stores the session id, sets tmOpeningReady and fires
     * tm-opening-ready.
     */
    private void notifyOpeningReady(WebView webView) {
        if (openingAdNavigation || !splash.isFinished() || isFinishing() || isDestroyed() || webView.getVisibility() != View.VISIBLE) return;
        webView.evaluateJavascript(
            "if(document.documentElement.hasAttribute('data-tm-bundled')&&!window.tmOpeningReady){" +
            "window.tmOpeningSession='" + openingSession + "';" +
            "window.tmOpeningReady=true;" +
            "document.dispatchEvent(new Event('tm-opening-ready'))}", null);
    }

    /**
     * Clears the watchdog state and any recovery dialog, so a later watchFirstHome can arm a new
     * wait.
     */
    private void cancelHomeWait() {
        if (homeTimeout != null) homeHandler.removeCallbacks(homeTimeout);
        homeTimeout = null;
        homeExpired = false;
        if (homeRecovery != null) {
            homeRecovery.dismiss();
            homeRecovery = null;
        }
    }

    /**
     * Arms a single 25-second watchdog while the first home is missing. On firing, it exits if the
     * home arrived or offline or ad mode is on. Otherwise it shows a non-cancelable dialog
     * offering a reopen or the offline picker.
     */
    private void watchFirstHome(WebView webView) {
        if (!firstHome || homeTimeout != null) return;
        homeTimeout = () -> {
            if (isDestroyed() || isFinishing() || !firstHome || offlineHome || openingAdNavigation) return;
            homeExpired = true;
            // If the dialog cannot appear now, homeExpired stays true so the splash callback or a
            // regained focus re-runs this runnable.
            if (!hasWindowFocus() || !splash.isFinished() || homeRecovery != null) return;
            homeExpired = false;
            homeRecovery = new AlertDialog.Builder(this)
                .setMessage("首页加载时间较长，可以重新打开或使用离线挑码。")
                .setCancelable(false)
                .setPositiveButton("重新打开", (dialog, which) -> {
                    // cancelHomeWait nulls homeTimeout first, so the following loadMemberHome can
                    // arm a fresh watchdog.
                    cancelHomeWait();
                    webView.stopLoading();
                    loadMemberHome(webView, storageOrigin + "/", memberServiceOrigin);
                })
                .setNegativeButton("离线挑码", (dialog, which) -> showOfflineHome(webView))
                .show();
        };
        homeHandler.postDelayed(homeTimeout, 25000L);
    }

    /**
     * Needs firstHome already cleared by revealHome and the splash finished, outside ad
     * navigations. Either event may come first, so both page callbacks and the splash callback
     * call this.
     */
    private void revealCommittedHome(WebView webView) {
        if (firstHome || openingAdNavigation || !splash.isFinished() || isFinishing() || isDestroyed()) return;
        cancelHomeWait();
        webView.setVisibility(View.VISIBLE);
    }

    private final Handler homeHandler = new Handler(Looper.getMainLooper());

    /**
     * The first call switches the window edge to edge once. The parent's padding absorbs the side
     * bars and the larger of keyboard and bottom bar. The top inset is not padded but passed to
     * the page as --tm-status-top. Later calls only refresh that variable.
     */
    void drawHeaderBehindStatusBar(WebView webView) {
        if (!headerBehindStatusBar) {
            headerBehindStatusBar = true;
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                getWindow().setStatusBarContrastEnforced(false);
            View backing = (View) webView.getParent();
            ViewCompat.setOnApplyWindowInsetsListener(backing, (view, insets) -> {
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() |
                    WindowInsetsCompat.Type.displayCutout());
                int keyboard = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
                // Example: keyboard 800 px and navigation bar 48 px give 800 px bottom padding;
                // with the keyboard closed the padding is 48.
                view.setPadding(bars.left, 0, bars.right, Math.max(keyboard, bars.bottom));
                if (headerInsetPx != bars.top) {
                    headerInsetPx = bars.top;
                    updateHeaderInset(activePage());
                }
                // Consuming the insets stops them from being applied again inside the WebView.
                return WindowInsetsCompat.CONSUMED;
            });
            applyHeaderColor();
            ViewCompat.requestApplyInsets(backing);
        }
        updateHeaderInset(webView);
    }

    private void updateHeaderInset(WebView webView) {
        float density = getResources().getDisplayMetrics().density;
        // int divided by float density gives CSS pixels: 96 px at density 3.0 becomes 32.0px.
        webView.evaluateJavascript("document.documentElement.style.setProperty('--tm-status-top','" +
            headerInsetPx / density + "px')", null);
    }

    /**
     * The header colour is reapplied after configuration changes and on regaining focus. Regaining
     * focus also replays a watchdog that expired meanwhile.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getBridge() != null) applyHeaderColor();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && getBridge() != null) applyHeaderColor();
        if (hasFocus && homeExpired && homeTimeout != null) homeTimeout.run();
    }

    /**
     * Returns true for any /app.apk URL on a trusted origin even when enqueueing fails, so callers
     * never load it in the WebView. Other URLs return false. On API 29 and later, the file is
     * saved to public Downloads under a timestamped name.
     */
    private boolean downloadInstaller(Uri uri) {
        if (!"/app.apk".equals(uri.getEncodedPath())) return false;
        String origin = uri.getScheme() + "://" + uri.getEncodedAuthority();
        if (!NativeActions.ORIGINS.contains(origin) && !isTrustedDomain(uri)) return false;
        try {
            DownloadManager.Request request = new DownloadManager.Request(uri)
                .setTitle("二哥挑码.apk").setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                request.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS, "二哥挑码-" + System.currentTimeMillis() + ".apk");
            getSystemService(DownloadManager.class).enqueue(request);
            Toast.makeText(this, "已开始下载，可在系统通知中查看", Toast.LENGTH_LONG).show();
        } catch (RuntimeException exception) {
            android.util.Log.w("Download", "Could not enqueue app installer", exception);
            Toast.makeText(this, "系统下载不可用，请检查下载管理器后重试", Toast.LENGTH_LONG).show();
        }
        return true;
    }

    /**
     * Reads the whole asset in 16 KB chunks and decodes it as UTF-8. An IOException reaches the
     * caller, which shows a message or falls back.
     */
    private String readHtmlAsset(String file) throws IOException {
        try (InputStream input = getAssets().open(file);
             java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream()) {
            byte[] scratch = new byte[16_384];
            for (int read; (read = input.read(scratch)) != -1;) output.write(scratch, 0, read);
            return output.toString("UTF-8");
        }
    }

    /**
     * Handles only HTTPS URLs with a host and no user info. A URL on a trusted origin is moved to
     * the storage authority and opens bundled Zhouyi, the member home or /activity in the main
     * view, each flagged as an ad navigation. Anything else opens in a full-screen dialog WebView.
     */
    void openCampaign(Uri uri) {
        if (!"https".equals(uri.getScheme()) || uri.getHost() == null ||
            uri.getUserInfo() != null) return;
        WebView host = getBridge().getWebView();
        if (trustedOrigins().contains(origin(uri))) {
            Uri inOriginalShell = uri.buildUpon().encodedAuthority(
                Uri.parse(storageOrigin).getEncodedAuthority()).build();
            if (isBundledZhouyi(inOriginalShell)) {
                openingAdNavigation = true;
                loadZhouyi(host, storageOrigin + "/zhouyi/?from=ad");
                return;
            }
            if (isStorageHome(inOriginalShell)) {
                openingAdNavigation = true;
                loadMemberHome(host, inOriginalShell.toString(), memberServiceOrigin);
                return;
            }
            if ("/activity".equals(inOriginalShell.getEncodedPath())) {
                openingAdNavigation = true;
                host.loadUrl(inOriginalShell.toString());
                return;
            }
        }
        WebView web = new WebView(this);
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri next = request.getUrl();
                // The dialog page may follow only HTTPS links with a host and no user info;
                // returning true blocks the rest.
                return !"https".equals(next.getScheme()) || next.getHost() == null ||
                    next.getUserInfo() != null;
            }
        });
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setView(web).setPositiveButton("关闭", null).create();
        // Dismissal stops the dialog WebView, detaches it and destroys it, then retries the
        // opening-ready signal on the main page.
        dialog.setOnDismissListener(stopped -> {
            web.stopLoading();
            if (web.getParent() instanceof ViewGroup)
                ((ViewGroup) web.getParent()).removeView(web);
            web.destroy();
            notifyOpeningReady(host);
        });
        dialog.show();
        if (dialog.getWindow() != null) dialog.getWindow().setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        web.loadUrl(uri.toString());
    }

    /**
     * Matches /zhouyi or /zhouyi/ on exactly the storage origin; query and fragment are ignored.
     */
    private boolean isBundledZhouyi(Uri uri) {
        return storageOrigin.equals(origin(uri)) &&
            ("/zhouyi".equals(uri.getPath()) || "/zhouyi/".equals(uri.getPath()));
    }

    /**
     * Renders zhouyi.html under originalUrl, so the page keeps that address. An overlay is used
     * only when opened with from=me from a visible, online storage home with no overlay or ad
     * flow; otherwise host is replaced in place. The base tag prefers the current service route if
     * it is still listed.
     */
    private void loadZhouyi(WebView host, String originalUrl) {
        try {
            List<String> routes = serviceRoutes();
            String service = routes.contains(memberServiceOrigin) ? memberServiceOrigin : routes.get(0);
            String html = addServiceBase(readHtmlAsset("zhouyi.html"), routes, service);
            WebView target = zhouyiView == null && !offlineHome && !openingAdNavigation &&
                host.getVisibility() == View.VISIBLE && host.getUrl() != null &&
                isStorageHome(Uri.parse(host.getUrl())) && "me".equals(Uri.parse(originalUrl).getQueryParameter("from")) &&
                (host.getParent() instanceof ViewGroup)
                ? openZhouyiOnParent(host) : host;
            target.loadDataWithBaseURL(originalUrl, html, "text/html", "UTF-8", originalUrl);
        } catch (IOException exception) {
            android.util.Log.e("Zhouyi", "Cannot open bundled Zhouyi screen", exception);
            Toast.makeText(this, "周易页面暂时无法打开", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds a hidden overlay above the home and hides the home from accessibility. It swaps in a
     * new BackGesture whose live return closes the overlay, keeping the home's gesture for
     * restore. The overlay blocks every main-frame navigation and becomes visible only after its
     * finished page has been drawn.
     */
    private WebView openZhouyiOnParent(WebView home) {
        WebView page = new WebView(this);
        page.getSettings().setJavaScriptEnabled(true);
        page.getSettings().setDomStorageEnabled(true);
        page.getSettings().setAllowFileAccess(false);
        page.getSettings().setAllowContentAccess(false);
        page.getSettings().setUserAgentString(home.getSettings().getUserAgentString());
        page.addJavascriptInterface(new DomainBridge(), "QuavatoDomains");
        page.setVisibility(View.INVISIBLE);
        home.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        home.clearFocus();
        ((ViewGroup) home.getParent()).addView(page, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        zhouyiView = page;
        homeBackGesture = backGesture;
        backGesture = new BackGesture(page, getWindow());
        backGesture.setLiveReturn(this::returnFromZhouyi);
        actions.attach(page);
        page.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframe requests load normally; a main-frame GET to the storage home whose
                // query is exactly tm_open_me=1 also closes the overlay.
                if (!request.isForMainFrame()) return false;
                Uri next = request.getUrl();
                if ("GET".equals(request.getMethod()) && isStorageHome(next) &&
                    "tm_open_me=1".equals(next.getEncodedQuery())) returnFromZhouyi();
                return true;
            }
            @Override public void onPageFinished(WebView view, String url) {
                // Ignores stale events from a closed overlay and any non-Zhouyi URL.
                if (zhouyiView != view || !isBundledZhouyi(Uri.parse(url))) return;
                if (headerBehindStatusBar) updateHeaderInset(view);
                actions.loaded(view, url);
                view.postVisualStateCallback(0, new WebView.VisualStateCallback() {
                    @Override public void onComplete(long requestId) {
                        if (zhouyiView == view) view.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
        return page;
    }

    /**
     * Slides the overlay out over 220 ms and then closes it. returningFromZhouyi blocks
     * overlapping calls. With animators disabled on API 26 and later, it closes at once.
     */
    private void returnFromZhouyi() {
        if (zhouyiView == null || returningFromZhouyi) return;
        returningFromZhouyi = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !android.animation.ValueAnimator.areAnimatorsEnabled()) {
            closeZhouyi();
            return;
        }
        zhouyiView.animate().translationX(zhouyiView.getWidth()).setDuration(220)
            .setInterpolator(new android.view.animation.DecelerateInterpolator())
            .withEndAction(this::closeZhouyi).start();
    }

    /**
     * Reverses openZhouyiOnParent: disposes the overlay gesture, restores the home's gesture, and
     * detaches, removes and destroys the overlay. It re-enables accessibility and refreshes the
     * inset unless the activity is ending. A second call returns at once because zhouyiView is
     * already null.
     */
    private void closeZhouyi() {
        WebView page = zhouyiView;
        if (page == null) return;
        zhouyiView = null;
        returningFromZhouyi = false;
        backGesture.dispose();
        backGesture = homeBackGesture;
        homeBackGesture = null;
        actions.detach(page);
        ((ViewGroup) page.getParent()).removeView(page);
        page.destroy();
        WebView restored = activePage();
        restored.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        if (!isFinishing() && !isDestroyed() && headerBehindStatusBar) updateHeaderInset(restored);
    }

    /**
     * Uses the URL's own origin as the preferred service route.
     */
    private void loadMemberHome(WebView webView, String originalUrl) {
        loadMemberHome(webView, originalUrl, origin(Uri.parse(originalUrl)));
    }

    private void loadMemberHome(WebView webView, String originalUrl, String supportOrigin) {
        Uri target = Uri.parse(originalUrl);
        if (!trustedHome(target) && !isStorageHome(target)) return;
        try {
            if (memberHome == null) {
                memberHome = readHtmlAsset("member-home.html");
            }
            List<String> routes = serviceRoutes();
            memberServiceOrigin = routes.contains(supportOrigin) ? supportOrigin : routes.get(0);
            Uri home = target.buildUpon().encodedAuthority(
                Uri.parse(storageOrigin).getEncodedAuthority()).build();
            String routedUrl = home.toString();
            offlineHome = false;
            actions.attach(webView);
            watchFirstHome(webView);
            webView.loadDataWithBaseURL(routedUrl,
                addServiceBase(memberHome, routes, memberServiceOrigin), "text/html", "UTF-8", routedUrl);
        } catch (IOException exception) {
            android.util.Log.e("MemberHome", "Cannot open bundled screens", exception);
            // If the asset cannot be read, the offline picker is shown instead.
            showOfflineHome(webView);
        }
    }

    /**
     * Concatenates scheme and encoded authority as they are, so an explicit port or user info
     * makes the string differ from the bare origin.
     */
    private static String origin(Uri uri) {
        return uri.getScheme() + "://" + uri.getEncodedAuthority();
    }

    boolean isStorageHome(Uri uri) {
        return storageOrigin.equals(origin(uri)) && ("/".equals(uri.getPath()) || "".equals(uri.getPath()));
    }

    /**
     * Inserts after each literal <head> a base tag. Its href is the service plus /, so relative
     * URLs resolve against the route, and data-tm-routes lists all routes separated by spaces.
     */
    private String addServiceBase(String html, List<String> routes, String service) {
        String base = "<base data-tm-routes=\"" + TextUtils.join(" ", routes) +
            "\" href=\"" + service + "/\">";
        return html.replace("<head>", "<head>" + base);
    }

    /**
     * Starts the splash only for a lower-case https origin that also passes validServiceOrigin.
     */
    void startRoutedSplash(String service) {
        if (service.matches("https://[a-z0-9.-]+") && validServiceOrigin(service))
            splash.start(service);
    }

    /**
     * Loads offline-picker.html at the storage root, with the saved pickerPalette (empty if unset)
     * substituted for __TM_PALETTE__. Entering offline mode stops the splash wait and the watchdog
     * and shows the page at once. If the asset is missing, offlineHome stays false.
     */
    private void showOfflineHome(WebView webView) {
        if (offlineHome) return;
        try (InputStream input = getAssets().open("offline-picker.html");
             Scanner scanner = new Scanner(input, "UTF-8").useDelimiter("\\A")) {
            String html = scanner.next().replace("__TM_PALETTE__",
                getPreferences(MODE_PRIVATE).getString("pickerPalette", ""));
            offlineHome = true;
            splash.cancelPending();
            cancelHomeWait();
            webView.setVisibility(View.VISIBLE);
            webView.loadDataWithBaseURL(storageOrigin + "/", html, "text/html", "UTF-8", storageOrigin + "/");
        } catch (IOException exception) {
            android.util.Log.e("Picker", "Missing offline picker", exception);
        }
    }

    /**
     * Accepts only trusted or storage-home URLs while online. The first acceptance ends firstHome,
     * switches the header to headerColor and saves storageOrigin for the next launch. Push
     * refreshes with the service route for the bundled home, or with the page's own origin for a
     * trusted site.
     */
    private boolean revealHome(WebView webView, String url) {
        if (offlineHome) return false;
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        String origin = uri.getScheme() + "://" + uri.getEncodedAuthority();
        if (!(trustedHome(uri) || isStorageHome(uri))) return false;
        if (firstHome) {
            firstHome = false;
            applyHeaderColor();
            getPreferences(MODE_PRIVATE).edit().putString("last_home_origin", storageOrigin).apply();
        }
        revealCommittedHome(webView);
        push.refresh(isStorageHome(uri) ? memberServiceOrigin : origin);
        return true;
    }

    /**
     * Refreshes push with the current service route whenever the bundled home is showing and not
     * offline.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!offlineHome && push != null && getBridge() != null) {
            String memberUrl = getBridge().getWebView().getUrl();
            if (memberUrl != null && isStorageHome(Uri.parse(memberUrl)))
                push.refresh(memberServiceOrigin);
        }
    }

    /**
     * Code 219 is forwarded to push and code 7 to storage actions. For storage, only the first
     * grant counts, and an empty result counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == NativePush.PERMISSION && push != null) push.permissionResult();
        if (requestCode == 7 && actions != null)
            actions.storagePermissionResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Saves image bytes under Pictures/二哥挑码 and returns "ok" or an error text. Any exception
     * becomes its message string, which is "null" when the message is absent.
     */
    class SaveBridge {
        @JavascriptInterface
        public String saveImage(byte[] data, String mimeType, String fileName) {
            try {
                // Replaces characters reserved in file names: a/b:c.png becomes a_b_c.png.
                String safeName = fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
                Uri saved = null;
                // On API 29 and later, the entry is inserted as pending, written, and published
                // with IS_PENDING 0. A failure after the insert deletes the row and rethrows.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, safeName);
                    values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
                    values.put(MediaStore.Images.Media.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES + "/二哥挑码");
                    values.put(MediaStore.Images.Media.IS_PENDING, 1);
                    saved = getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    if (saved == null) return "相册写不进去";
                    try {
                        try (OutputStream output = getContentResolver().openOutputStream(saved)) { output.write(data); }
                        values.clear();
                        values.put(MediaStore.Images.Media.IS_PENDING, 0);
                        if (getContentResolver().update(saved, values, null, null) != 1)
                            throw new IOException("相册保存失败");
                        return "ok";
                    } catch (Exception writeFailed) {
                        getContentResolver().delete(saved, null, null);
                        throw writeFailed;
                    }
                }
                // On older versions, the file is written directly and its path registered with
                // MediaStore; a failure deletes the file.
                File directory = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), "二哥挑码");
                if (!directory.exists() && !directory.mkdirs()) return "建不了文件夹";
                File file = new File(directory, safeName);
                try {
                    try (FileOutputStream output = new FileOutputStream(file)) { output.write(data); }
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, safeName);
                    values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
                    if (getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) == null) throw new IOException("相册保存失败");
                    return "ok";
                } catch (Exception saveFailed) {
                    file.delete();
                    throw saveFailed;
                }
            } catch (Exception exception) {
                return String.valueOf(exception.getMessage());
            }
        }
    }

    private static boolean validServiceOrigin(String origin) {
        Uri uri = Uri.parse(origin);
        return origin.matches("https://[a-z0-9]([a-z0-9.-]*[a-z0-9])?") && uri.getHost() != null &&
            uri.getHost().contains(".") && origin.equals("https://" + uri.getHost());
    }

    boolean trustedHome(Uri uri) {
        return NativeActions.ORIGINS.contains(origin(uri)) || isTrustedDomain(uri);
    }

    /**
     * Ignored unless the origin is a current route; otherwise it becomes the route for later loads
     * and push.
     */
    void selectServiceRoute(String origin) {
        if (!serviceRoutes().contains(origin)) return;
        memberServiceOrigin = origin;
        push.refresh(origin);
    }

    /**
     * Returns the stored remote domains that pass validation, without duplicates and in order. A
     * parse error keeps what was already collected, and an empty result falls back to the
     * fixed-size DEFAULT_ROUTES list.
     */
    private List<String> serviceRoutes() {
        List<String> routes = new ArrayList<>();
        try {
            JSONArray raw = new JSONArray(new DomainBridge().getDomains());
            for (int index = 0; index < raw.length(); index += 1) {
                String origin = raw.getString(index);
                if (validServiceOrigin(origin) && !routes.contains(origin)) routes.add(origin);
            }
        } catch (org.json.JSONException ignored) {
        }
        return routes.isEmpty() ? Arrays.asList(DEFAULT_ROUTES) : routes;
    }

    /**
     * Union of the native origins, storageOrigin and every stored remote domain, added as stored.
     */
    Set<String> trustedOrigins() {
        Set<String> origins = new HashSet<>(NativeActions.ORIGINS);
        origins.add(storageOrigin);
        try {
            JSONArray raw = new JSONArray(new DomainBridge().getDomains());
            for (int index = 0; index < raw.length(); index += 1) origins.add(raw.getString(index));
        } catch (org.json.JSONException ignored) {
        }
        return origins;
    }

    /**
     * Keeps one install id per install. It reuses the saved id, or adopts a 32-hex
     * tm_reward_device cookie value with the preferred origin searched first, or else uses a
     * random UUID without hyphens. It is synchronized because both onCreate and applyManifest, on
     * the JavaScript bridge thread, reach it.
     */
    private synchronized void prepareRewardCookies(String preferred, Set<String> origins) {
        SharedPreferences state = getPreferences(MODE_PRIVATE);
        CookieManager cookies = CookieManager.getInstance();
        String device = state.getString("reward_install_id", "");
        if (device.isEmpty()) {
            Set<String> sources = new LinkedHashSet<>();
            if (origins.contains(preferred)) sources.add(preferred);
            sources.addAll(origins);
            for (String origin : sources) {
                String cookie = cookies.getCookie(origin);
                if (cookie == null) continue;
                // The cookie must start the header or follow a semicolon, and must end at a
                // semicolon or the end of the header.
                Matcher match = Pattern.compile("(?:^|;\\s*)tm_reward_device=([0-9a-f]{32})(?:;|$)").matcher(cookie);
                if (match.find()) { device = match.group(1); break; }
            }
            if (device.isEmpty()) device = UUID.randomUUID().toString().replace("-", "");
            state.edit().putString("reward_install_id", device).apply();
        }
        // The __Host- prefix requires Secure, Path=/ and no Domain attribute, which this cookie
        // string meets.
        for (String origin : origins)
            cookies.setCookie(origin, "__Host-tm_reward_install=" + device +
                "; Path=/; Secure; SameSite=Strict");
    }

    /**
     * Guards remote_domains and remote_version between UI-thread checks and JavaScript bridge
     * calls.
     */
    private final Object domainLock = new Object();

    private boolean isTrustedDomain(Uri uri) {
        if (!"https".equals(uri.getScheme()) || uri.getPort() != -1 || uri.getUserInfo() != null) return false;
        synchronized (domainLock) {
            try {
                JSONArray domains = new JSONArray(getPreferences(MODE_PRIVATE).getString("remote_domains", "[]"));
                for (int index = 0; index < domains.length(); index += 1)
                    if (domains.getString(index).equals("https://" + uri.getHost())) return true;
            } catch (Exception exception) {
                return false;
            }
            return false;
        }
    }

    /**
     * Exposed as QuavatoDomains on both the main and overlay WebViews, and also created directly to
     * read the domain list.
     */
    class DomainBridge {
        /**
         * This getter and the next both return an empty string.
         */
        @JavascriptInterface
        public String getCampaignTestOrigin() { return ""; }

        @JavascriptInterface
        public String getZhouyiPreviewUrl() { return ""; }

        @JavascriptInterface
        public String getDomains() {
            synchronized (domainLock) {
                return getPreferences(MODE_PRIVATE).getString("remote_domains", "[]");
            }
        }

        /**
         * Takes an envelope of up to 16,000 characters with a base64 payload and signature that
         * must verify under DOMAIN_KEY. The payload needs a version of at least 1 and 1 to 16
         * valid domains. commit writes synchronously, and success reapplies reward cookies to the
         * new origins. Any exception returns false.
         */
        @JavascriptInterface
        public boolean applyManifest(String envelope) {
            if (envelope == null || envelope.length() > 16_000) return false;
            synchronized (domainLock) {
                try {
                    JSONObject json = new JSONObject(envelope);
                    byte[] payload = Base64.decode(json.getString("payload"), Base64.DEFAULT);
                    byte[] sig = Base64.decode(json.getString("signature"), Base64.DEFAULT);
                    Signature verifier = Signature.getInstance("SHA256withRSA");
                    verifier.initVerify(KeyFactory.getInstance("RSA")
                        .generatePublic(new X509EncodedKeySpec(Base64.decode(DOMAIN_KEY, Base64.DEFAULT))));
                    verifier.update(payload);
                    if (!verifier.verify(sig)) return false;
                    JSONObject data = new JSONObject(new String(payload, StandardCharsets.UTF_8));
                    long version = data.getLong("version");
                    JSONArray domains = data.getJSONArray("domains");
                    if (version < 1 || domains.length() < 1 || domains.length() > 16) return false;
                    for (int index = 0; index < domains.length(); index += 1)
                        if (!validServiceOrigin(domains.getString(index))) return false;
                    SharedPreferences state = getPreferences(MODE_PRIVATE);
                    // Only a newer version replaces the list: with 3 stored, versions 1 to 3 are
                    // refused and 4 is saved.
                    if (version <= state.getLong("remote_version", 0)) return false;
                    boolean saved = state.edit().putString("remote_domains", domains.toString())
                        .putLong("remote_version", version).commit();
                    if (saved) prepareRewardCookies(storageOrigin, trustedOrigins());
                    return saved;
                } catch (Exception exception) {
                    return false;
                }
            }
        }
    }
}
