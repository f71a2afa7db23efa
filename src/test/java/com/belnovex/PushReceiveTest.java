/*
 * Hands FCM data messages to IntentService.onMessageReceived through deliver, idles the main
 * looper, and reads back what NotificationManager holds and what went to Dart. Messages with src
 * fp become a notification on channel_id whose tap intent carries the data under payload with
 * data.-prefixed keys. In the foreground the same data also goes to Dart on the
 * BelnoVexOnNotification channel. Other or missing sources post nothing, and the last test sends a
 * tapped payload back through checkPush so the server counts an open.
 */
package com.belnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.belnovex.belnovex_plugin.IntentService;
import com.belnovex.example.ExampleStart;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Receiving a push: FCM hands a message to the manifest's service. */
public class PushReceiveTest extends PluginTestBase {
    /**
     * An fp message whose idx 101 is one the server replacement knows, so checkPush with it can
     * count an open.
     */
    private static final Map<String, Object> WELCOME = Map.of("src", "fp", "idx", "101", "title", "Welcome", "msg", "Thanks for installing");

    private List<Notification> deliver(Map<String, Object> data) {
        // A new service per call through Robolectric; idling afterwards runs anything it posted to
        // the main thread before the notifications are read.
        Robolectric.setupService(IntentService.class).onMessageReceived(ExampleStart.fcmMessage(data));
        shadowOf(Looper.getMainLooper()).idle();
        // Returns every notification posted so far, not just this delivery's, so counts cover all
        // deliver calls in the test.
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void fpMessageIsPostedAndReachesDartInTheForeground() throws Exception {
        List<Notification> posted = deliver(WELCOME);
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Welcome", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Thanks for installing", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("channel_id", notification.getChannelId());
        // The tap intent targets this app's package and carries the data under payload, each key
        // gaining a data. prefix: idx 101 becomes data.idx.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        Bundle payload = tap.getBundleExtra("payload");
        assertEquals("101", payload.getString("data.idx"));
        assertEquals(activity.getPackageName(), tap.getComponent().getPackageName());

        // Exactly one call went to Dart: the foreground message, as 'BelnoVexOnNotification
        // onMessage ' followed by JSON of the same data.-prefixed keys.
        assertEquals(1, toDart.size());
        assertTrue(toDart.get(0), toDart.get(0).startsWith("BelnoVexOnNotification onMessage "));
        JSONObject json = new JSONObject(toDart.get(0).substring("BelnoVexOnNotification onMessage ".length()));
        assertEquals("Welcome", json.getString("data.title"));
        assertEquals("fp", json.getString("data.src"));
    }

    @Test
    public void inTheBackgroundOnlyTheNotificationIsPosted() {
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // An empty process list makes the app look not in the foreground, so the notification is
        // still posted but nothing reaches Dart.
        shadowOf(activityManager).setProcesses(Collections.emptyList());
        assertEquals(1, deliver(WELCOME).size());
        assertTrue(toDart.isEmpty());
    }

    @Test
    public void messageFromAnotherSourceIsIgnored() {
        assertTrue(deliver(Map.of("src", "other", "title", "Hi", "msg", "there")).isEmpty());
        // A message with no src at all is ignored too.
        assertTrue(deliver(Map.of("title", "No source")).isEmpty());
        assertTrue(toDart.isEmpty());
    }

    @Test
    public void tappedPayloadOpensThatMessageOnTheServer() throws Exception {
        register();
        Bundle payload = shadowOf(deliver(WELCOME).get(0).contentIntent).getSavedIntent().getBundleExtra("payload");
        JSONObject arguments = new JSONObject();
        // Copies the payload into the JSON that checkPush takes, all values as strings.
        for (String key : payload.keySet()) {
            arguments.put(key, payload.getString(key));
        }
        assertNotNull(success(call("checkPush", arguments.toString())));
        // After this single checkPush, opened reads 1.
        assertEquals(1, success(call("getAppReport", "{}")).getInt("opened"));
    }
}
