package com.belnovex;

import static org.junit.Assert.assertEquals;

import com.belnovex.belnovex_plugin.BelnovexPlugin;
import com.belnovex.example.ExampleStart;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;

import java.util.Map;

public class PluginChannelTest extends PluginTestBase {
    @Test
    public void attachedPluginAnswersItsMethodsAndNotImplementedForOthers() throws Exception {
        token("fcm-token-1");
        assertEquals("success: fcm-token-1", call("getToken", "{}"));
        assertEquals("not implemented", call("getTokens", "{}"));
    }

    @Test
    public void registerWithAnswersOnItsOwnChannel() throws Exception {
        DartExecutor registrarMessenger = new DartExecutor();
        BelnovexPlugin.registerWith(() -> registrarMessenger);
        assertEquals("not implemented", ExampleStart.call(registrarMessenger, "unknown", Map.of(), 5000));
    }
}
