/*
 * Bridges pages in the app's WebViews to native actions such as sharing, saving images, header
 * colours, back-swipe state and referral codes. attach registers a message listener, plus a
 * document-start script where supported, per WebView for the activity's trusted origins. Each JSON
 * request from the active page's main frame is parsed on one background thread and dispatched by
 * its "action" field. The reply carries the request's id and is posted back on the UI thread.
 * Referral state and the picker palette live in the activity's preferences. A storage-permission
 * request parks one save in pendingSave until storagePermissionResult resumes it, and close
 * detaches every page and stops the executor.
 */
package com.quavato.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeActions {
  /**
   * Five fixed https origins, held in a mutable HashSet.
   */
  static final Set<String> ORIGINS = new HashSet<>(Arrays.asList(
      "https://alpha.example",
      "https://beta.example",
      "https://gamma.example",
      "https://www.beta.example",
      "https://delta.example"));
  /**
   * Whole-text match only: group 1 is the referral code, "r" plus 32 lowercase hex digits, and
   * group 2 is a 13-digit millisecond timestamp. A full link is 27 + 33 + 12 + 13 = 85 characters,
   * under the 100-character clipboard limit in readInstallReferral.
   */
  private static final Pattern INSTALL_INVITE = Pattern.compile(
      "https://alpha\\.example/\\?ref=(r[0-9a-f]{32})&tm_install=([0-9]{13})");

  private final MainActivity activity;
  /**
   * A single thread runs request handling in arrival order; once shut down, the listener drops new
   * messages rather than submitting to it.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * Tracks, per WebView, the origins and script handler that were registered, so attach can skip
   * identical re-registration and detach can undo it.
   */
  private final Map<WebView, Registration> registrations = new HashMap<>();
  private String script;
  /**
   * At most one save waiting for the storage permission; set and checked on the UI thread.
   */
  private Consumer<Boolean> pendingSave;

  NativeActions(MainActivity activity) { this.activity = activity; }

  /**
   * The "\A" delimiter makes the scanner return the whole asset as one token; an empty or missing
   * asset surfaces as IllegalStateException.
   */
  private String readScript(String name) {
    try (var input = activity.getAssets().open(name);
        var scanner = new Scanner(input, "UTF-8").useDelimiter("\\A")) {
      return scanner.next();
    } catch (Exception error) {
      throw new IllegalStateException(error);
    }
  }

  void close() {
    pendingSave = null;
    // Iterates a copy because detach removes entries from the map being walked.
    for (WebView page : new ArrayList<>(registrations.keySet())) detach(page);
    // Queued tasks still finish, but isShutdown now makes the listener ignore further messages.
    io.shutdown();
  }

  void detach(WebView page) {
    Registration registration = registrations.remove(page);
    if (registration == null) return;
    WebViewCompat.removeWebMessageListener(page, "QuavatoActionsPort");
    // The handler is null when document-start scripts were unsupported at attach time.
    if (registration.script != null) registration.script.remove();
  }

  void storagePermissionResult(boolean granted) {
    // Clearing the field before running the callback makes it one-shot and lets a later save
    // register a new one.
    Consumer<Boolean> writeImage = pendingSave;
    pendingSave = null;
    if (writeImage != null) writeImage.accept(granted);
  }

  void attach(WebView page) {
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
    Set<String> origins = activity.trustedOrigins();
    Registration existing = registrations.get(page);
    // Same origins already registered means nothing to redo; a changed set falls through and
    // replaces the old listener and script.
    if (existing != null && origins.equals(existing.origins)) return;
    detach(page);
    if (script == null) {
      // Read once and cached; loaded also uses this cached text.
      script = readScript("native-actions.js") + "\n" + readScript("post-share.js");
    }
    ScriptHandler handler = WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
        ? WebViewCompat.addDocumentStartJavaScript(page, script, origins) : null;
    registrations.put(page, new Registration(origins, handler));
    WebViewCompat.addWebMessageListener(page, "QuavatoActionsPort", origins,
        (WebView view, WebMessageCompat message, Uri source, boolean mainFrame, JavaScriptReplyProxy replyProxy) -> {
      // Only messages from the active page's main frame on a trusted home are handled.
      if (io.isShutdown() || view != activity.activePage()) return;
      // Storage-home actions need both the sender's origin and the WebView's current URL to be a
      // storage home, so a storage-home frame on another page does not qualify.
      boolean fromStorageHome = activity.isStorageHome(source)
          && view.getUrl() != null && activity.isStorageHome(Uri.parse(view.getUrl()));
      if (!mainFrame || (!activity.trustedHome(source) && !fromStorageHome)
          || message.getData() == null) return;
      String raw = message.getData();
      // 17 MiB cap: an image field may be up to 16 MiB of base64, leaving 1 MiB for the rest of
      // the JSON.
      if (raw.length() > 17_825_792) return;
      io.execute(() -> {
        JSONObject reply = new JSONObject();
        try {
          JSONObject request = new JSONObject(raw);
          // The id is set first so error replies can still be matched; a missing or non-integer id
          // throws here and yields an error reply without one.
          reply.put("id", request.getInt("id"));
          switch (request.getString("action")) {
            case "routedSplash" -> {
              if (!fromStorageHome) throw new IllegalArgumentException();
              String origin = request.getString("origin");
              activity.runOnUiThread(() -> activity.startRoutedSplash(origin));
            }
            case "routeSelected" -> {
              if (!fromStorageHome) throw new IllegalArgumentException();
              String origin = request.getString("origin");
              activity.runOnUiThread(() -> activity.selectServiceRoute(origin));
            }
            case "consume" -> consumeReferral();
            // Returns the stored Base64 text, or an empty string if no palette was saved; the page
            // must decode it.
            case "readPalette" -> reply.put("value", activity.getPreferences(Context.MODE_PRIVATE).getString("pickerPalette", ""));
            case "palette" -> {
              String palette = request.getJSONObject("theme").toString();
              // The 512-character limit applies to the JSON text before Base64 encoding, which
              // grows it by about a third.
              if (palette.length() <= 512) {
                activity.getPreferences(Context.MODE_PRIVATE).edit().putString("pickerPalette",
                    Base64.encodeToString(palette.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)).apply();
              } else throw new IllegalArgumentException();
            }
            case "backSwipeState" -> {
              String scope = request.getString("scope");
              String screen = request.optString("screen");
              // Scope may be empty, "page" or "gallery"; by operator precedence an over-long
              // screen is rejected whatever the scope.
              if (!scope.isEmpty() && (!scope.equals("page") && !scope.equals("gallery"))
                  || screen.length() > 160) throw new IllegalArgumentException();
              activity.runOnUiThread(() -> {
                // Rechecked on the UI thread because the active page may have changed since the
                // message arrived.
                if (view == activity.activePage()) activity.setBackSwipeScope(scope, screen);
              });
            }
            case "prepareBackPreview" -> {
              String screen = request.getString("screen");
              if (screen.length() > 160) throw new IllegalArgumentException();
              activity.runOnUiThread(() -> {
                if (view == activity.activePage()) activity.prepareBackPreview(screen);
              });
            }
            case "backSwipeFinished" -> {
              int sequence = request.getInt("sequence");
              boolean returned = request.optBoolean("returned");
              activity.runOnUiThread(() -> {
                if (view == activity.activePage()) activity.finishBackSwipe(sequence, returned);
              });
            }
            case "headerColor" -> {
              String color = request.getString("color");
              // The pattern guarantees parseColor gets #RRGGBB, so "#1a2B3c" becomes the opaque
              // colour 0xFF1A2B3C.
              if (!color.matches("#[0-9a-fA-F]{6}")) throw new IllegalArgumentException();
              int argb = Color.parseColor(color);
              boolean drawBehind = request.optBoolean("drawBehind");
              activity.runOnUiThread(() -> {
                if (view != activity.activePage()) return;
                activity.setHeaderColor(argb);
                if (drawBehind) activity.drawHeaderBehindStatusBar(view);
              });
            }
            case "installReferral" -> {
              if (!fromStorageHome) throw new IllegalArgumentException();
              activity.runOnUiThread(() -> {
                try {
                  // Runs on the UI thread; rememberReferral is synchronized, so it stays
                  // consistent with referral and consume requests on the io thread.
                  reply.put("value", readInstallReferral());
                } catch (Exception error) {
                  error(reply, "邀请码暂不可用");
                }
                replyProxy.postMessage(reply.toString());
              });
              // Returning skips the shared reply at the end, since the UI callback posts its own.
              return;
            }
            case "referral" -> reply.put("value", rememberReferral(request.optString("code"), 0));
            case "share", "shareWx", "shareQq", "shareYan" -> {
              String type = request.getString("action");
              Intent send = shareIntent(request);
              if ("shareYan".equals(type)) send.setPackage("xkphtjvv.android");
              if ("shareWx".equals(type)) send.setPackage("com.tencent.mm");
              if ("shareQq".equals(type)) send.setPackage("com.tencent.mobileqq");
              activity.runOnUiThread(() -> {
                try {
                  // A chooser is shown only for plain "share"; the other three actions target a
                  // fixed package and throw, caught below, if it is absent.
                  activity.startActivity(send.getPackage() == null
                      ? Intent.createChooser(send, "分享给朋友") : send);
                } catch (Exception error) {
                  error(reply, "无法打开系统分享");
                }
                replyProxy.postMessage(reply.toString());
              });
              return;
            }
            case "save" -> {
              byte[] bytes = decodeImage(request);
              String mime = imageMime(bytes);
              // substring(6) drops "image/", so "image/jpeg" gives the extension "jpeg".
              String name = "图库-" + System.currentTimeMillis() + "." + mime.substring(6);
              // Only below API 29 is the write permission needed; otherwise the image is written
              // directly on the io thread.
              if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                  && activity.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                  != PackageManager.PERMISSION_GRANTED) {
                activity.runOnUiThread(() -> {
                  // A second save while one waits for permission is refused rather than
                  // overwriting pendingSave.
                  if (activity.isDestroyed() || activity.isFinishing() || pendingSave != null) {
                    error(reply, "请稍后再保存");
                    replyProxy.postMessage(reply.toString());
                    return;
                  }
                  pendingSave = granted -> {
                    if (!granted) {
                      error(reply, "请在设置中允许存储后再保存");
                      replyProxy.postMessage(reply.toString());
                      return;
                    }
                    // The write goes back to the io thread because the permission result arrives
                    // on the UI thread.
                    io.execute(() -> {
                      writeImage(bytes, mime, name, reply);
                      activity.runOnUiThread(() -> replyProxy.postMessage(reply.toString()));
                    });
                  };
                  // The request code 7 is what the activity's result handler must forward to
                  // storagePermissionResult.
                  activity.requestPermissions(
                      new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 7);
                });
                return;
              }
              writeImage(bytes, mime, name, reply);
              break;
            }
            default -> throw new IllegalArgumentException();
          }
        } catch (Exception error) {
          error(reply, "无法处理分享内容");
        }
        activity.runOnUiThread(() -> replyProxy.postMessage(reply.toString()));
      });
    });
  }

  /**
   * Stores code only when nothing is pending, the code has the expected shape, and installedAt is
   * zero or later than the last consume. In every case it returns the code now pending, so an
   * empty code just reads the stored value.
   */
  private synchronized String rememberReferral(String code, long installedAt) {
    var preferences = activity.getPreferences(Context.MODE_PRIVATE);
    String pending = preferences.getString("pendingReferral", "");
    if (pending.isEmpty() && code.matches("r[0-9a-f]{32}")
        && (installedAt == 0 || installedAt > preferences.getLong("referralConsumedAt", 0))) {
      preferences.edit().putString("pendingReferral", code).apply();
      return code;
    }
    return pending;
  }

  private synchronized void consumeReferral() {
    activity.getPreferences(Context.MODE_PRIVATE).edit()
        .remove("pendingReferral")
        // Invitations created before this moment are no longer accepted.
        .putLong("referralConsumedAt", System.currentTimeMillis()).apply();
  }

  private String readInstallReferral() {
    // An empty code never matches the pattern, so this call only reads an already pending code.
    String pending = rememberReferral("", 0);
    if (!pending.isEmpty()) return pending;
    ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
    ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
    // Only a clipboard holding exactly one item is considered.
    if (clip == null || clip.getItemCount() != 1) return "";
    CharSequence text = clip.getItemAt(0).getText();
    if (text == null || text.length() > 100) return "";
    Matcher matcher = INSTALL_INVITE.matcher(text);
    if (!matcher.matches()) return "";
    long createdAt = Long.parseLong(matcher.group(2));
    long age = System.currentTimeMillis() - createdAt;
    // Only invitations from the last day are accepted, allowing five minutes of clock skew.
    return age < -300_000 || age >= 86_400_000 ? "" : rememberReferral(matcher.group(1), createdAt);
  }

  /**
   * A JSONException from put is ignored, so the reply goes out without the error field.
   */
  private static void error(JSONObject reply, String message) {
    try {
      reply.put("error", message);
    } catch (JSONException ignored) {}
  }

  private void writeImage(byte[] bytes, String mime, String name, JSONObject reply) {
    var bridge = activity.new SaveBridge();
    String result = bridge.saveImage(bytes, mime, name);
    // Any result other than "ok" is passed to the page as the error message.
    if (!"ok".equals(result)) error(reply, result);
  }

  void loaded(WebView page, String url) {
    Uri uri = Uri.parse(url);
    // Evaluates the cached script after a trusted or storage home loads; nothing runs before
    // attach has read it.
    if (script != null && (activity.trustedHome(uri) || activity.isStorageHome(uri))) {
      page.evaluateJavascript(script, null);
    }
  }

  private Intent shareIntent(JSONObject request) throws Exception {
    String text = request.optString("text");
    if (text.length() > 8000) throw new IllegalArgumentException();
    Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, text);
    // Without an image, the intent shares plain text only.
    if (!request.has("image")) return send;
    byte[] bytes = decodeImage(request);
    String mime = imageMime(bytes);
    File directory = new File(activity.getCacheDir(), "shared-images");
    if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException();
    File[] oldFiles = directory.listFiles();
    if (oldFiles != null) {
      for (File old : oldFiles) {
        // Cached share images older than 24 hours are deleted before the new one is written.
        if (old.lastModified() < System.currentTimeMillis() - 24 * 60 * 60 * 1000L) old.delete();
      }
    }
    File file = File.createTempFile("gallery-", "." + mime.substring(6), directory);
    try (var output = new FileOutputStream(file)) {
      output.write(bytes);
    }
    Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
    // The type switches from text/plain to the image's MIME type; EXTRA_TEXT is kept alongside the
    // stream.
    send.setType(mime).putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // ClipData carries the URI so the read-permission flag applies to it when the intent is sent.
    send.setClipData(ClipData.newRawUri("图库", uri));
    return send;
  }

  private byte[] decodeImage(JSONObject request) throws Exception {
    String data = request.getString("image");
    // 16 MiB of base64 decodes to at most 12 MiB, the same limit checked after decoding.
    if (data.length() > 16_777_216) throw new IllegalArgumentException();
    byte[] bytes = Base64.decode(data, Base64.DEFAULT);
    if (bytes.length == 0 || bytes.length > 12_582_912) throw new IllegalArgumentException();
    return bytes;
  }

  private String imageMime(byte[] bytes) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    // inJustDecodeBounds reads only the header, so no pixels are allocated; an undecodable input
    // leaves outMimeType null.
    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    String mime = options.outMimeType;
    // Only these four types pass; a null MIME type is not in the list and throws.
    if (!Arrays.asList("image/jpeg", "image/png", "image/webp", "image/gif").contains(mime)) {
      throw new IllegalArgumentException();
    }
    return mime;
  }

  /**
   * Pairs the origin set used at registration with the document-start handler, null when that
   * feature is unsupported.
   */
  private static final class Registration {
    final Set<String> origins;
    final ScriptHandler script;

    Registration(Set<String> origins, ScriptHandler script) {
      this.origins = origins;
      this.script = script;
    }
  }
}
