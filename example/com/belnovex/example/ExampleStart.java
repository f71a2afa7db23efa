/*
 * Drives the plugin end to end inside one Robolectric test. A local PushServer answers the SDK's
 * HTTP requests, and the plugin is attached to a DartExecutor and a FragmentActivity. Each line of
 * the calls file is then either sent as a method call or delivered as an FCM message. The SDK
 * posts its network answers to the main looper, so every step idles that looper, or polls it
 * through idleUntil, before it reads results. The server has to run and serverUrl has to be set
 * before the first call, and the FCM token is handed over before the calls file runs.
 */
package com.belnovex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belnovex.android.NetworkUtility;
import com.belnovex.belnovex_plugin.BelnovexPlugin;
import com.belnovex.belnovex_plugin.IntentService;
import com.belnovex.server.PushServer;
import com.google.firebase.messaging.RemoteMessage;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The start: plays Flutter's part under Robolectric. It starts the server replacement, attaches
 * BelnovexPlugin to the engine and to a FragmentActivity through the Flutter stand-in, gives the
 * FCM service a token, then runs the calls file (system property "calls", default
 * example/calls.txt): "METHOD {json arguments}" is a call on channel belnovex_plugin, "@push {json
 * data}" an FCM message. It prints every reply and every call that reaches Dart.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleStart {
    @Test
    public void run() throws Exception {
        PushServer server = new PushServer(Paths.get("stubs/server/data"));
        // request reads serverUrl only when its background task runs, so setting it here, before
        // any call, sends every SDK request to the local server.
        NetworkUtility.serverUrl = server.url();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Every call the plugin sends towards Dart is printed rather than handled, which is how
        // those calls appear in the output.
        DartExecutor.dartSide = (channel, method, arguments) -> System.out.println("  to Dart on " + channel + ": " + method + " " + arguments);
        DartExecutor messenger = attach(activity, new BelnovexPlugin());
        // setupService runs the service's creation lifecycle, so onNewToken and onMessageReceived
        // can be called on it directly, as FCM would.
        IntentService service = Robolectric.setupService(IntentService.class);
        service.onNewToken("example-fcm-token");
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        // A blank line or one starting with # is skipped. For the line setTag {"tag":"news"} the
        // split gives setTag and {"tag":"news"}, and a line with only a method name gets empty
        // arguments from "{}".
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.trim().split(" ", 2);
            // A second part that is not a JSON object makes JSONObject throw, which ends the whole
            // run.
            Map<String, Object> arguments = toMap(new JSONObject(parts.length > 1 ? parts[1] : "{}"));
            System.out.println(line.trim());
            // @push lines bypass the method channel and go through the service path a real FCM
            // message takes. getAllNotifications lists every notification still posted, so
            // notifications from earlier pushes print again.
            if (parts[0].equals("@push")) {
                service.onMessageReceived(fcmMessage(arguments));
                shadowOf(Looper.getMainLooper()).idle();
                for (Notification posted : shadowOf(notifications).getAllNotifications()) {
                    System.out.println("  notification: " + posted.extras.getString(Notification.EXTRA_TITLE) + " / " + posted.extras.getString(Notification.EXTRA_TEXT));
                }
                continue;
            }
            // Each call waits up to 1500 ms, and a null reply means nothing answered in that time,
            // which is not an error.
            String reply = call(messenger, parts[0], arguments, 1500);
            System.out.println("  " + (reply == null ? "(no reply)" : reply));
            if (parts[0].equals("showInAppPush")) {
                // showInAppPush answers once the campaign is asked for; the popup comes after its image.
                idleUntil(() -> !activity.getSupportFragmentManager().getFragments().isEmpty(), 1500);
                for (Fragment shown : activity.getSupportFragmentManager().getFragments()) {
                    System.out.println("  on screen: " + shown.getClass().getSimpleName());
                }
            }
        }
        // Reached only when every line ran without an exception.
        server.stop();
    }

    /**
     * Attaches the plugin to a new engine and to the activity as Flutter does, and makes the
     * activity the app's launcher, as the Flutter app's manifest does.
     */
    public static DartExecutor attach(FragmentActivity activity, BelnovexPlugin plugin) {
        // Registering the activity with a MAIN/LAUNCHER filter lets a package manager lookup of
        // the app's launch activity find it.
        ComponentName launcher = new ComponentName(activity, FragmentActivity.class);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        DartExecutor messenger = new DartExecutor();
        // The engine is attached before the activity, the order Flutter uses. The binding gets the
        // application context, while the activity itself comes through the second call.
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), messenger));
        plugin.onAttachedToActivity(() -> activity);
        return messenger;
    }

    /**
     * Sends a call on channel belnovex_plugin and runs the main looper until the reply has come
     * or the time is up.
     *
     * @return "success: value", "error code: message", "not implemented", or null without a reply
     */
    public static String call(DartExecutor messenger, String method, Map<String, Object> arguments, long timeoutMs) throws InterruptedException {
        // A one-element array lets the anonymous Result write the reply while the captured
        // variable stays effectively final, and whichever of the three methods runs sets it.
        String[] reply = new String[1];
        messenger.callFromDart("belnovex_plugin", new MethodCall(method, arguments), new MethodChannel.Result() {
            public void success(Object result) { reply[0] = "success: " + result; }
            public void error(String code, String message, Object details) { reply[0] = "error " + code + ": " + message; }
            public void notImplemented() { reply[0] = "not implemented"; }
        });
        idleUntil(() -> reply[0] != null, timeoutMs);
        // After the reply arrives the looper is idled once more, so work the plugin posted after
        // answering runs before the next line is read.
        shadowOf(Looper.getMainLooper()).idle();
        return reply[0];
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // Each round idles the looper, checks the condition, then sleeps 10 ms so background
        // threads such as the network executor can finish. With timeoutMs 1500 that is at most
        // roughly 150 rounds.
        for (long end = System.currentTimeMillis() + timeoutMs; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is evaluated once more, so a state reached in the final round is still
        // reported as true.
        return condition.getAsBoolean();
    }

    /** The message that FCM hands to the service, with this data. */
    public static RemoteMessage fcmMessage(Map<String, Object> data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        // FCM data holds only strings, so each value goes through String.valueOf: a JSON number 3
        // arrives as "3" and a JSON null as "null".
        data.forEach((key, value) -> message.addData(key, String.valueOf(value)));
        return message.build();
    }

    /**
     * Copies only the top level. Nested objects and arrays stay JSONObject and JSONArray values,
     * and a JSON null stays JSONObject.NULL.
     */
    public static Map<String, Object> toMap(JSONObject json) throws Exception {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.get(key));
        }
        return map;
    }
}
