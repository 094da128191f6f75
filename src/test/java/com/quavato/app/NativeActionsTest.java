/*
 * Posts page messages to the active page through AppTest.post and checks both the JSON reply and
 * the effect of each action. The actions covered are stored palettes and referral codes, share and
 * save intents or media inserts, route choices and back-scope declarations. Replies echo the
 * message id and carry an error field when input is refused. A page on an origin outside the
 * trusted set gets no reply.
 */
package com.quavato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeActionsTest extends AppTest {
    private static final String GIF = "R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7";

    /**
     * Every message has id 7; fields is appended after the action, so it must start with a comma
     * or be empty.
     */
    private JSONObject send(String action, String fields) throws Exception {
        return post("{\"id\":7,\"action\":\"" + action + "\"" + fields + "}");
    }

    /**
     * Makes the text the sole clipboard item and asks installReferral; optString yields "" when
     * the reply has no value.
     */
    private String invite(String text) throws Exception {
        ClipData clip = ClipData.newPlainText("", text);
        activity.getSystemService(ClipboardManager.class).setPrimaryClip(clip);
        return send("installReferral", "").optString("value");
    }

    @Test
    public void pageMessagesAreAnsweredAndActedOn() throws Exception {
        launch();
        assertEquals(7, send("palette", ",\"theme\":{\"accent\":\"#ffffff\"}").getInt("id"));
        // readPalette returns the theme stored by the previous message, in encoded form.
        assertEquals("eyJhY2NlbnQiOiIjZmZmZmZmIn0=", send("readPalette", "").getString("value"));
        assertEquals(CODE, send("referral", ",\"code\":\"" + CODE + "\"").getString("value"));
        // Sharing an image opens a chooser whose inner intent is image/png, streaming a URI from
        // the app's file provider.
        assertFalse(send("share", ",\"text\":\"看看\",\"image\":\"" + PNG + "\"").has("error"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("image/png", shared.getType());
        Uri image = shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("com.quavato.app.fileprovider", image.getAuthority());
        assertFalse(send("shareWx", ",\"text\":\"看看\"").has("error"));
        // shareWx starts an activity aimed at the package named here.
        assertEquals("com.tencent.mm", shadowOf(activity).getNextStartedActivity().getPackage());
        // A save replies with the id alone and inserts a GIF into MediaStore under the app's
        // picture folder.
        assertEquals(new JSONObject("{\"id\":7}").toString(), send("save", ",\"image\":\"" + GIF + "\"").toString());
        ContentValues saved = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Pictures/二哥挑码", saved.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals("image/gif", saved.getAsString(MediaStore.Images.Media.MIME_TYPE));
        // After routeSelected, a failed load falls back to a home whose base href is the chosen
        // route.
        send("routeSelected", ",\"origin\":\"https://route-three.example\"");
        device.fail(page, "https://alpha.example/");
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("href=\"https://route-three.example/\""));
    }

    @Test
    public void referralsKeepThePendingCodeAndAcceptOnlyFreshClipboardInvites() throws Exception {
        launch();
        // A second valid code: r followed by 32 f characters.
        String other = "r" + "f".repeat(32);
        // An upper-case R is refused. The first valid code becomes pending, and later codes, even
        // from the clipboard, leave it in place.
        assertEquals("", send("referral", ",\"code\":\"R" + other.substring(1) + "\"").getString("value"));
        assertEquals(other, send("referral", ",\"code\":\"" + other + "\"").getString("value"));
        assertEquals(other, send("referral", ",\"code\":\"" + CODE + "\"").getString("value"));
        assertEquals(other, invite("https://alpha.example/?ref=" + CODE + "&tm_install=" + System.currentTimeMillis()));
        send("consume", "");
        long now = System.currentTimeMillis();
        String link = "https://alpha.example/?ref=" + CODE + "&tm_install=";
        // After consume, clipboard invites are refused when tm_install is 2 s behind or 400 s
        // ahead, on a different host, padded with extra parameters, or in a clip with two items.
        assertEquals("", invite(link + (now - 2000)));
        assertEquals("", invite(link + (now + 400_000)));
        assertEquals("", invite("https://beta.example/?ref=" + CODE + "&tm_install=" + (now + 1000)));
        assertEquals("", invite(link + (now + 1000) + "&x=" + "1".repeat(40)));
        ClipData two = ClipData.newPlainText("", link + (now + 1000));
        two.addItem(new ClipData.Item("second"));
        activity.getSystemService(ClipboardManager.class).setPrimaryClip(two);
        assertEquals("", send("installReferral", "").optString("value"));
        // Only a single-item link on the invite host with tm_install 1 s ahead returns its code.
        assertEquals(CODE, invite(link + (now + 1000)));
        // Once a loaded non-home page is active, installReferral and routedSplash both reply with
        // errors.
        device.navigate(page, "https://beta.example/news");
        device.settle(100);
        assertTrue(send("installReferral", "").has("error"));
        assertTrue(send("routedSplash", ",\"origin\":\"https://route-two.example\"").has("error"));
    }

    @Test
    public void badInputGetsAnErrorReplyAndForeignPagesNone() throws Exception {
        launch();
        // An accent of 500 characters is refused, so nothing is stored and readPalette returns "".
        assertTrue(send("palette", ",\"theme\":{\"accent\":\"" + "a".repeat(500) + "\"}").has("error"));
        assertEquals("", send("readPalette", "").getString("value"));
        // An empty image, data that is not an image and text that is not base64 all get the same
        // error text.
        for (String image : new String[] {"", "aGVsbG8=", "%%%"})
            assertEquals("无法处理分享内容", send("save", ",\"image\":\"" + image + "\"").getString("error"));
        // 8001 characters of share text, a menu scope and an unknown action each get an error
        // reply, and a message without an id gets a reply without one.
        assertTrue(send("share", ",\"text\":\"" + "字".repeat(8001) + "\"").has("error"));
        assertTrue(send("backSwipeState", ",\"scope\":\"menu\"").has("error"));
        assertTrue(send("unknown", "").has("error"));
        assertFalse(post("{\"action\":\"consume\"}").has("id"));
        // After an untrusted origin loads, a message from it gets no reply within the settle.
        page.loadUrl("https://other.example/");
        List<String> replies = new ArrayList<>();
        device.post(page, "{\"id\":1,\"action\":\"readPalette\"}", replies::add);
        device.settle(200);
        assertTrue(replies.isEmpty());
    }
}
