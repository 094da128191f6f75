/*
 * Checks push startup from the runtime.json that the route server serves from the temporary
 * folder. With push enabled and a valid key, the app asks for consent, then for a permission, and
 * configures JPush and Firebase only after the grant. A later config with push disabled stops
 * JPush after a resume. Invalid configs show no consent dialog, and a declined consent is not
 * asked again.
 */
package com.quavato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import cn.jpush.android.api.JPushInterface;

import com.google.firebase.FirebaseApp;

import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NativePushTest extends AppTest {
    private static final String KEY = "0123456789abcdef01234567";

    /**
     * JPushInterface's config and stopped flag are reset by assignment on the class, so no test
     * sees what an earlier one left.
     */
    @Before
    public void serveData() throws Exception {
        serve();
        JPushInterface.config = null;
        JPushInterface.stopped = false;
    }

    private void runtime(String json) throws Exception {
        Files.writeString(root.resolve("runtime.json"), json);
    }

    /**
     * Polls up to 60 times at 50 ms for an alert dialog; returns null if none appears.
     */
    private AlertDialog consent() throws Exception {
        for (int wait = 0; wait < 60 && ShadowAlertDialog.getLatestAlertDialog() == null; wait++) device.settle(50);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void consentStartsJPushWithRuntimeKeyAndDisabledConfigStopsIt() throws Exception {
        runtime("{\"features\":{\"push\":true},\"appKey\":\"" + KEY + "\",\"channels\":{\"xiaomi\":{\"id\":\"2882\",\"key\":\"5xm\"}," +
            "\"fcm\":{\"app\":\"1:42:android:0a1b\",\"project\":\"quavato\",\"sender\":\"42\",\"key\":\"AIzaTest\"}}}");
        launch();
        assertEquals("允许二哥挑码通过系统推送发送通知？", shadowOf(consent()).getMessage());
        assertTrue(device.tap("允许"));
        // Allowing requests a permission with code 219, and JPush stays unconfigured until it is
        // granted.
        assertEquals(219, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(JPushInterface.config);
        assertTrue(device.grant());
        // The app key and a channel key from runtime.json reach JPush, and the project id reaches
        // Firebase.
        assertEquals(KEY, JPushInterface.config.appKey);
        assertEquals("5xm", JPushInterface.config.xiaomiKey);
        assertEquals("quavato", FirebaseApp.getInstance().getOptions().getProjectId());
        assertFalse(JPushInterface.stopped);

        runtime("{\"features\":{\"push\":false}}");
        // 61 seconds of idle time pass before the pause and resume, and the loop then waits up to
        // 3 s for the stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        controller.pause().resume();
        for (int wait = 0; wait < 60 && !JPushInterface.stopped; wait++) device.settle(50);
        assertTrue(JPushInterface.stopped);
    }

    @Test
    public void invalidConfigsAreIgnoredAndDeclinedConsentIsNotAskedAgain() throws Exception {
        // Refused configs: a key with a non-hex character, no push feature, and a file padded past
        // 33,000 characters.
        for (String config : new String[] {"{\"features\":{\"push\":true},\"appKey\":\"0123456789abcdef0123456g\"}",
            "{\"appKey\":\"" + KEY + "\"}", "{\"features\":{\"push\":true},\"appKey\":\"" + KEY + "\"," + "\"pad\":\"" + "x".repeat(33_000) + "\"}"}) {
            runtime(config);
            launch();
            device.settle(1000);
            assertNull(config, ShadowAlertDialog.getLatestAlertDialog());
        }
        // An upper-case key still brings up the consent dialog, which this run declines.
        runtime("{\"features\":{\"push\":true},\"appKey\":\"" + KEY.toUpperCase() + "\"}");
        launch();
        assertTrue(device.tap("暂不开启"));
        ShadowAlertDialog.reset();
        // The relaunch after declining shows no dialog and leaves JPush unconfigured.
        launch();
        device.settle(1000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(JPushInterface.config);
    }
}
