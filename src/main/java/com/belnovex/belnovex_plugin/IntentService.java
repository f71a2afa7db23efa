/*
 * Turns push messages whose data.src is "fp" into a system notification. Tapping it reopens the
 * launch activity with the message bundle as the "payload" extra. When the app is in the
 * foreground, the bundle is also sent as JSON to Dart over the "BelnoVexOnNotification" channel,
 * on one static Flutter engine that is started on the first dispatch.
 */
package com.belnovex.belnovex_plugin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.belnovex.android.FingerNotification;
import com.belnovex.android.BelnoVexFcmListener;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

public final class IntentService extends BelnoVexFcmListener {
    // One engine for the process: each message reuses it rather than starting another isolate.
    private static FlutterEngine engine;

    @Override
    public void onMessage(Context context, Bundle bundle) {
        // Only a null bundle, or one whose data.src equals "fp", gets past this check; any other
        // message is ignored here.
        if (bundle != null && (!bundle.containsKey("data.src") || !Objects.equals(bundle.getString("data.src"), "fp"))) {
            return;
        }

        if (context != null && isAppForeground()) {
            // Flutter loader initialization and engine creation must run on the main thread, so
            // the dispatch is posted to the main looper; the notification below is shown either
            // way.
            new Handler(Looper.getMainLooper()).post(() -> dispatchToFlutter(this, bundle));
        }

        PackageManager pm = getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(getPackageName());
        Objects.requireNonNull(launchIntent);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        launchIntent.putExtra("payload", bundle);

        PendingIntent contentIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Using the current time as the request code gives each notification its own
            // PendingIntent. Android 12 and above require an explicit mutability flag, hence
            // FLAG_IMMUTABLE.
            contentIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), launchIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        Objects.requireNonNull(contentIntent);

        FingerNotification fingerNotification = new FingerNotification(this);
        // A time-based id makes each message a separate notification instead of replacing the
        // previous one.
        fingerNotification.setNotificationIdentifier((int) System.currentTimeMillis());
        fingerNotification.setIcon(R.mipmap.ic_launcher);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            fingerNotification.setColor(Color.rgb(0, 114, 162));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from Android 8.0, so the channel is created only
            // there.
            fingerNotification.createChannel("channel_id", "알림");
        }

        // The pattern alternates off and on times in milliseconds: start at once, vibrate 500,
        // pause 600, vibrate 1000.
        fingerNotification.setVibrate(new long[]{0, 500, 600, 1000});
        fingerNotification.setLights(Color.parseColor("#ffff00ff"), 500, 500);
        Objects.requireNonNull(bundle);
        fingerNotification.showNotification(bundle, contentIntent);
    }

    // Starts the Flutter engine on the first message and forwards the message extras as JSON to
    // the Dart side.
    public static final void dispatchToFlutter(IntentService service, Bundle bundle) {
        try {
            FlutterInjector.instance().flutterLoader().startInitialization(service);
            FlutterInjector.instance().flutterLoader().ensureInitializationComplete(service, new String[0]);
            // The default Dart entrypoint, main(), runs only once; later messages reuse the
            // running engine.
            if (engine == null) {
                engine = new FlutterEngine(service.getApplicationContext());
                DartExecutor.DartEntrypoint entrypoint = DartExecutor.DartEntrypoint.createDefault();
                engine.getDartExecutor().executeDartEntrypoint(entrypoint);
            }
            MethodChannel channel = new MethodChannel(engine.getDartExecutor(), "BelnoVexOnNotification");
            Set<String> keySet = bundle != null ? bundle.keySet() : null;

            JSONObject jsonObject = new JSONObject();
            // A null bundle leaves nothing to send, so no method call is made.
            if (keySet == null) {
                return;
            }

            for (String key : keySet) {
                // Bundle.getString yields null for non-String values, and JSONObject.put with a
                // null value drops the key, so only string extras reach Dart.
                jsonObject.put(key, bundle != null ? bundle.getString(key) : null);
            }

            channel.invokeMethod("onMessage", jsonObject.toString());
        } catch (Throwable th) {
            // Any failure, including the checked JSONException from put, is rethrown unchanged.
            throw rethrowUnchecked(th);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so a checked exception passes through while T is
        // inferred as RuntimeException at the call site.
        throw (T) thrown;
    }
}
