/*
 * Drives back gestures for one WebView. The page declares with backSwipeState whether it handles a
 * return itself (scope "page" or "gallery"); such a swipe, from the left edge or from predictive
 * back, is handed to the page through window.tmBackSwipe with a phase (start, progress, cancel,
 * commit), its progress, a sequence number and the prepared preview, and the page answers with
 * backSwipeFinished. Without a page scope, a pressed back runs the caller's fallback and a
 * completed edge swipe is dispatched as a back press. On an overlay, a finished return runs the
 * live return.
 */
package com.quavato.app;

import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.Window;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;

import org.json.JSONObject;

final class BackGesture {
    /**
     * Width of the left edge that starts a swipe, in dp, and the share of the page's width that
     * completes it.
     */
    private static final float EDGE_DP = 24f;
    private static final float COMPLETE = 0.35f;

    private final WebView page;
    private final Window window;
    private String kind = "";
    private String scope = "";
    private String preview = "";
    private Runnable liveReturn;
    /**
     * Number of the swipe handed to the page; backSwipeFinished with another number is stale.
     */
    private int sequence;
    private boolean dragging;
    private boolean tracking;
    private boolean disposed;
    private float downX;
    private float downY;
    private float progress;

    BackGesture(WebView page, Window window) {
        this.page = page;
        this.window = window;
    }

    void setScope(String kind, String scope) {
        this.kind = kind;
        this.scope = scope;
    }

    void setLiveReturn(Runnable liveReturn) {
        this.liveReturn = liveReturn;
    }

    void preparePreview(String url) {
        preview = url;
    }

    /**
     * A new document has not declared a scope yet, and a swipe handed to the old one is dropped.
     */
    void resetDocument() {
        kind = "";
        scope = "";
        preview = "";
        dragging = false;
        tracking = false;
        sequence += 1;
    }

    void dispose() {
        resetDocument();
        liveReturn = null;
        disposed = true;
    }

    private boolean pageScoped() {
        return !disposed && !kind.isEmpty();
    }

    void startSystemDrag() {
        if (!pageScoped()) return;
        dragging = true;
        progress = 0f;
        sequence += 1;
        send("start");
    }

    void progressSystemDrag(float progress) {
        if (!dragging) return;
        this.progress = progress;
        send("progress");
    }

    void cancelSystemDrag() {
        if (!dragging) return;
        dragging = false;
        send("cancel");
    }

    /**
     * A back press or a completed predictive back: the page returns when it holds a scope,
     * otherwise the fallback decides.
     */
    void systemBack(Runnable fallback) {
        if (disposed) return;
        if (!pageScoped()) {
            dragging = false;
            fallback.run();
            return;
        }
        if (!dragging) startSystemDrag();
        dragging = false;
        progress = 1f;
        send("commit");
    }

    /**
     * Only the swipe that is current counts; a completed one on an overlay closes it.
     */
    void finishAnimation(int motionId, boolean completed) {
        if (disposed || motionId != sequence) return;
        dragging = false;
        if (completed && liveReturn != null) liveReturn.run();
    }

    /**
     * Claims a horizontal drag that starts at the left edge while back is allowed: the children
     * get a cancel, and the drag runs as a back gesture until it is lifted.
     */
    boolean onTouch(MotionEvent event, boolean allowed, Runnable cancelChildren) {
        if (disposed) return false;
        float density = page.getResources().getDisplayMetrics().density;
        int width = Math.max(1, page.getWidth());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN -> {
                tracking = allowed && event.getX() <= EDGE_DP * density;
                downX = event.getX();
                downY = event.getY();
                return false;
            }
            case MotionEvent.ACTION_MOVE -> {
                float dx = event.getX() - downX;
                if (tracking && !dragging) {
                    int slop = ViewConfiguration.get(page.getContext()).getScaledTouchSlop();
                    if (dx <= slop || Math.abs(event.getY() - downY) > dx) return false;
                    tracking = false;
                    cancelChildren.run();
                    if (pageScoped()) startSystemDrag();
                    else dragging = true;
                }
                if (!dragging) return false;
                progressSystemDrag(Math.min(1f, Math.max(0f, dx / width)));
                return true;
            }
            case MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                tracking = false;
                if (!dragging) return false;
                boolean complete = event.getActionMasked() == MotionEvent.ACTION_UP
                    && (event.getX() - downX) / width >= COMPLETE;
                if (!complete) cancelSystemDrag();
                else if (pageScoped()) systemBack(() -> { });
                else {
                    dragging = false;
                    if (window.getCallback() instanceof ComponentActivity activity)
                        activity.getOnBackPressedDispatcher().onBackPressed();
                }
                dragging = false;
                return true;
            }
            default -> {
                return dragging;
            }
        }
    }

    private void send(String phase) {
        try {
            JSONObject detail = new JSONObject().put("phase", phase).put("progress", progress)
                .put("sequence", sequence).put("kind", kind).put("screen", scope).put("preview", preview);
            page.evaluateJavascript("window.tmBackSwipe&&window.tmBackSwipe(" + detail + ")", null);
        } catch (org.json.JSONException ignored) {
        }
    }
}
