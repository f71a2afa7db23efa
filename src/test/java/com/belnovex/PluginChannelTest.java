/*
 * Checks that the plugin answers over its method channel both when attached through ExampleStart
 * and when registered by the registerWith route. Each answers getToken with the token last passed
 * to IntentService.onNewToken and gives not implemented for methods it lacks.
 */
package com.belnovex;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;

import com.belnovex.belnovex_plugin.BelnovexPlugin;
import com.belnovex.example.ExampleStart;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;

import org.junit.Test;

import java.util.Map;

public class PluginChannelTest extends PluginTestBase {
    @Test
    public void attachedPluginAnswersItsMethodsAndNotImplementedForOthers() throws Exception {
        token("fcm-token-1");
        assertEquals("success: fcm-token-1", call("getToken", "{}"));
        assertEquals("not implemented", call("getTokens", "{}"));
        // Calls that store credentials answer too, so an awaiting Dart caller goes on.
        assertEquals("success: null", call("setAppKey", "{\"appKey\":\"" + APP_KEY + "\"}"));
        // The secret comes from the server replacement for the same app key, so both stored values
        // match what registration would need.
        assertEquals("success: null", call("setAppSecret", "{\"appSecret\":\"" + server.secretOf(APP_KEY) + "\"}"));
    }

    @Test
    public void registerWithAnswersOnItsOwnChannel() throws Exception {
        // A separate DartExecutor from the base's messenger, so a reply here can only come from
        // the handler that registerWith set on it.
        DartExecutor registrarMessenger = new DartExecutor();
        BelnovexPlugin.registerWith(new PluginRegistry.Registrar() {
            public BinaryMessenger messenger() { return registrarMessenger; }
            public Context context() { return activity.getApplicationContext(); }
            public Activity activity() { return activity; }
        });
        assertEquals("not implemented", ExampleStart.call(registrarMessenger, "unknown", Map.of(), 5000));
        token("fcm-token-2");
        // Only this reply shows registerWith set a handler: DartExecutor answers not implemented
        // by itself on a channel that has none.
        assertEquals("success: fcm-token-2", ExampleStart.call(registrarMessenger, "getToken", Map.of(), 5000));
    }
}
