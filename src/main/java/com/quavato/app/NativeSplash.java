/*
 * Shows a server-chosen splash campaign in a fullscreen dialog over the activity, then runs
 * onFinish at most once. start fetches the manifest on the io thread and picks the first splash
 * campaign with an image or title. It loads the poster from a bundled asset, a cache file or the
 * network, then posts show to the main thread; every failure posts finish instead. awaitRoute arms
 * a 1350 ms fallback, which show cancels by clearing the handler queue. The finished flag guards
 * every path. Campaigns with several images rotate by an index kept in the "ads" preferences, and
 * the following image is swapped in 1.5 s after showing.
 */
package com.quavato.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeSplash {
    private final MainActivity activity;
    private final Runnable onFinish;
    /**
     * All UI state is touched on this handler; removeCallbacksAndMessages(null) clears every task
     * on it, including the fallback, countdown ticks and the scheduled poster swap.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread, so the manifest fetch and the next-poster download run in order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Both fields are non-null only while the splash is on screen; nextPoster tests screen to
     * detect dismissal.
     */
    private Dialog fullscreen;
    private FrameLayout screen;
    private boolean requested;
    private boolean finished;

    NativeSplash(MainActivity activity, Runnable onFinish) {
        this.activity = activity;
        this.onFinish = onFinish;
    }

    boolean isFinished() {
        return finished;
    }

    void awaitRoute() {
        // If nothing has been shown within 1350 ms the splash ends; a show that arrives later sees
        // finished and returns.
        main.postDelayed(this::finish, 1350);
    }

    void start(String origin) {
        if (requested || finished) return;
        requested = true;
        io.execute(() -> {
            try {
                // read caps the manifest at 96 KiB.
                JSONObject manifest = new JSONObject(new String(read(new URL(origin + "/api/campaigns?slot=splash&imageOnly=1"), 96 * 1024), "UTF-8"));
                JSONArray campaigns = manifest.getJSONArray("items");
                for (int i = 0; i < campaigns.length(); i++) {
                    JSONObject campaign = campaigns.getJSONObject(i);
                    if (!"splash".equals(campaign.optString("slot"))) continue;
                    JSONArray images = campaign.optJSONArray("images");
                    SharedPreferences ads = activity.getSharedPreferences("ads", Context.MODE_PRIVATE);
                    int total = images == null ? 0 : images.length();
                    // Example: 3 images and a stored index of 4 give 4 % 3 = 1, the second image;
                    // with no images the campaign's single "image" field is used.
                    int index = total > 1 ? ads.getInt("splash-index", 0) % total : 0;
                    String imageUrl = total > 0 ? images.optString(index) : campaign.optString("image");
                    // A campaign with neither image nor title is skipped in favour of the next
                    // one.
                    if (imageUrl.isEmpty() && campaign.optString("title").trim().isEmpty()) continue;
                    Bitmap image = null;
                    if (!imageUrl.isEmpty()) {
                        // An invalid URL or failed poster breaks out of the loop instead of trying
                        // later campaigns, so the fallback finish is posted.
                        if (!validUrl(imageUrl)) break;
                        image = poster(imageUrl, campaign.optString("revision"), origin);
                        if (image == null) break;
                    }
                    Bitmap prepared = image;
                    String nextImage = total > 1 ? images.optString((index + 1) % total) : "";
                    main.post(() -> {
                        if (finished) return;
                        show(campaign, prepared, imageUrl);
                        if (total > 1 && !finished) {
                            // The index advances only when the splash was really shown: with 3
                            // slides, stored 1 becomes 2 and 2 becomes 0.
                            ads.edit().putInt("splash-index", (index + 1) % total).apply();
                            if (validUrl(nextImage)) nextPoster(nextImage, campaign, origin);
                        }
                    });
                    // Returning skips the finish post below; the countdown, skip, tap, cancel or
                    // close then ends the splash.
                    return;
                }
            } catch (Exception ignored) {
            }
            // Reached when no campaign qualifies, the loop broke, or anything threw.
            main.post(this::finish);
        });
    }

    private void nextPoster(String url, JSONObject campaign, String origin) {
        // Computed now so the swap lands 1.5 s after show, not after the download; if the download
        // takes longer, the past time makes it run at once.
        long showAt = SystemClock.uptimeMillis() + 1500;
        io.execute(() -> {
            try {
                Bitmap image = poster(url, campaign.optString("revision"), origin);
                if (image == null) return;
                main.postAtTime(() -> {
                    // Skips a dismissed splash or a text-only one, then rebinds the tap action to
                    // match the new image.
                    if (screen == null || !(screen.getChildAt(0) instanceof ImageView)) return;
                    ((ImageView) screen.getChildAt(0)).setImageBitmap(image);
                    bindAction(campaign, url);
                }, showAt);
            } catch (Exception ignored) {
            }
        });
    }

    private static boolean validUrl(String value) {
        Uri uri = Uri.parse(value);
        // Only https with a host and no user-info passes; an empty string has no scheme and fails.
        return "https".equals(uri.getScheme()) && uri.getHost() != null && uri.getUserInfo() == null;
    }

    private static byte[] read(URL url, int limit) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(1600);
        connection.setReadTimeout(2500);
        connection.setUseCaches(false);
        try {
            // An unknown length (-1) passes here, and the loop below enforces the limit on the
            // bytes actually read.
            if (connection.getResponseCode() != 200 || connection.getContentLength() > limit) throw new IOException();
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1;) {
                    if (output.size() + read > limit) throw new IOException();
                    output.write(buffer, 0, read);
                }
                return output.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    private Bitmap poster(String url, String revision, String origin) throws Exception {
        String path = Uri.parse(url).getPath();
        String localUrl = url;
        // A campaign-image path with a 64-hex name is fetched from origin at the same path, and a
        // bundled opening-posters/<name>.jpg asset is tried first.
        if (path != null && path.matches("/api/campaign-image/[0-9a-f]{64}")) {
            localUrl = origin + path;
            String assetPath = "opening-posters/" + Uri.parse(url).getLastPathSegment() + ".jpg";
            // A missing asset falls through to the cache or network; an asset is decoded without
            // the 2048 px downsampling.
            try (InputStream asset = activity.getAssets().open(assetPath)) {
                return BitmapFactory.decodeStream(asset);
            } catch (FileNotFoundException ignored) {
            }
        }
        File directory = activity.getCacheDir();
        // A name-based UUID of url plus revision, so a new revision forces a fresh download.
        String name = UUID.nameUUIDFromBytes((url + "\n" + revision).getBytes("UTF-8")).toString();
        File cached = new File(directory, "launch-poster-" + name);
        Bitmap bitmap = cached.exists() ? decode(cached) : null;
        if (bitmap != null) return bitmap;
        byte[] data = read(new URL(localUrl), 5 * 1024 * 1024);
        // Writing to a temp file first means a partial or undecodable download never replaces the
        // cached poster.
        File temporary = File.createTempFile("poster-", ".tmp", directory);
        try {
            try (OutputStream output = new FileOutputStream(temporary)) {
                output.write(data);
            }
            bitmap = decode(temporary);
            // After a successful rename every other launch-poster file is deleted, leaving one
            // cached poster; if the rename fails the bitmap is still returned, just uncached.
            if (bitmap != null && temporary.renameTo(cached)) {
                File[] stale = directory.listFiles((folder, candidate) -> candidate.startsWith("launch-poster-") && !candidate.equals(cached.getName()));
                if (stale != null) for (File old : stale) old.delete();
            }
            return bitmap;
        } finally {
            // After a successful rename the temp path no longer exists, so this delete only cleans
            // up failures.
            temporary.delete();
        }
    }

    private static Bitmap decode(File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        // The bounds-only pass reads dimensions; non-positive sizes mean the file is not an image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 2048) options.inSampleSize *= 2;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    private void show(JSONObject campaign, Bitmap bitmap, String imageUrl) {
        if (finished || activity.isFinishing() || activity.isDestroyed()) {
            finish();
            return;
        }
        // Cancels the awaitRoute fallback and any other pending task before the countdown starts.
        main.removeCallbacksAndMessages(null);
        screen = new FrameLayout(activity);
        // Clickable so taps never reach the activity beneath, even with no action bound.
        screen.setClickable(true);
        screen.setBackgroundColor(Color.WHITE);
        if (bitmap != null) {
            ImageView image = new ImageView(activity);
            image.setImageBitmap(bitmap);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setContentDescription(campaign.optString("title"));
            screen.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            TextView text = new TextView(activity);
            text.setGravity(Gravity.CENTER);
            text.setPadding(dp(28), 0, dp(28), 0);
            text.setTextSize(22);
            text.setTextColor(Color.rgb(25, 41, 66));
            text.setText(campaign.optString("title") + (campaign.optString("body").isEmpty() ? "" : "\n\n" + campaign.optString("body")));
            screen.addView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        bindAction(campaign, imageUrl);
        Button skip = new Button(activity);
        GradientDrawable skipBackground = new GradientDrawable();
        skipBackground.setCornerRadius(dp(24));
        skipBackground.setColor(0xB3222730);
        skip.setBackground(skipBackground);
        skip.setTextColor(Color.WHITE);
        skip.setTextSize(14);
        skip.setMinWidth(dp(83));
        skip.setAllCaps(false);
        skip.setText("跳过");
        skip.setContentDescription("跳过开屏广告");
        FrameLayout.LayoutParams skipParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48), Gravity.TOP | Gravity.END);
        skipParams.setMargins(dp(12), dp(12), dp(12), 0);
        screen.addView(skip, skipParams);
        skip.setOnClickListener(view -> finish());
        fullscreen = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
        fullscreen.setContentView(screen);
        // Back press cancels the dialog, which ends the splash.
        fullscreen.setOnCancelListener(dialog -> finish());
        Window window = fullscreen.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setWindowAnimations(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attrs = window.getAttributes();
            // Draws under the display cutout: ALWAYS on API 30+, SHORT_EDGES on 28–29.
            attrs.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attrs);
        }
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        screen.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets.getDisplayCutout() != null) {
                DisplayCutout cutout = insets.getDisplayCutout();
                // Adds the cutout's safe insets to the 12 dp margins so the skip button stays
                // visible.
                skipParams.setMargins(dp(12) + cutout.getSafeInsetLeft(), dp(12) + cutout.getSafeInsetTop(), dp(12) + cutout.getSafeInsetRight(), 0);
            } else {
                skipParams.setMargins(dp(12), dp(12), dp(12), 0);
            }
            skip.setLayoutParams(skipParams);
            return insets;
        });
        fullscreen.show();
        // Forces an insets pass so the listener positions the button on first display.
        screen.requestApplyInsets();
        int seconds = campaign.optInt("splashSeconds", 5);
        // Missing or out-of-range values fall back to 5 s; 0 or 45 both become 5.
        if (seconds < 1 || seconds > 30) seconds = 5;
        long deadline = SystemClock.elapsedRealtime() + seconds * 1000L;
        countdown(skip, deadline);
    }

    private void countdown(Button skip, long deadline) {
        if (finished) return;
        long remaining = deadline - SystemClock.elapsedRealtime();
        if (remaining <= 0) {
            finish();
            return;
        }
        // Rounds up: 4200 ms left shows 5s, and the next tick comes 4200 − 4000 = 200 ms later,
        // when 4s is due.
        long seconds = (remaining + 999) / 1000;
        skip.setText("跳过 (" + seconds + "s)");
        main.postDelayed(() -> countdown(skip, deadline), remaining - (seconds - 1) * 1000);
    }

    private void bindAction(JSONObject campaign, String imageUrl) {
        JSONArray slides = campaign.optJSONArray("slides");
        // A slide whose image equals the shown URL overrides the campaign's link, title and body.
        for (int i = 0; slides != null && i < slides.length(); i++) {
            JSONObject candidate = slides.optJSONObject(i);
            if (candidate != null && imageUrl.equals(candidate.optString("image"))) { campaign = candidate; break; }
        }
        String link = campaign.optString("link");
        String title = campaign.optString("title");
        String body = campaign.optString("body");
        // A valid https link opens the campaign and finishes; otherwise a title or body finishes
        // and shows them in an alert; with neither, no listener is set.
        screen.setOnClickListener(validUrl(link) ? view -> {
            activity.openCampaign(Uri.parse(link));
            finish();
        } : title.isEmpty() && body.isEmpty() ? null : view -> {
            finish();
            new AlertDialog.Builder(activity).setTitle(title).setMessage(body).setPositiveButton("关闭", null).show();
        });
    }

    private void finish() {
        if (finished) return;
        finished = true;
        // Drops the countdown, the fallback and any scheduled poster swap.
        main.removeCallbacksAndMessages(null);
        if (fullscreen != null) {
            fullscreen.dismiss();
            fullscreen = null;
            screen = null;
        }
        onFinish.run();
    }

    void cancelPending() {
        // Ends the splash only while it has not yet appeared; once the dialog is showing it keeps
        // running, and a later show sees finished and returns.
        if (!finished && fullscreen == null) finish();
    }

    void close() {
        finish();
        // In-flight downloads may still post, but finished and the null screen make those
        // callbacks return.
        io.shutdownNow();
    }
}
