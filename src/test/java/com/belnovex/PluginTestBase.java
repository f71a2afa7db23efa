/*
 * Base for the plugin tests: before each test it starts a PushServer from the stub data folder,
 * points NetworkUtility at it, sets up a FragmentActivity, records every call toward Dart in
 * toDart and attaches the plugin as the example app does. call waits up to 5 s for a reply string
 * while send does not wait. credentials, token and register then build the usual starting state in
 * that order, and success turns a success reply into JSON.
 */
package com.belnovex;

import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import com.belnovex.android.FPUtility;
import com.belnovex.android.NetworkUtility;
import com.belnovex.belnovex_plugin.BelnovexPlugin;
import com.belnovex.belnovex_plugin.IntentService;
import com.belnovex.example.ExampleStart;
import com.belnovex.server.PushServer;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the server replacement and attaches the plugin as the start does. */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestBase {
    protected static final String APP_KEY = "demo-app-key";
    protected PushServer server;
    protected ActivityController<FragmentActivity> controller;
    protected FragmentActivity activity;
    protected final BelnovexPlugin plugin = new BelnovexPlugin();
    protected DartExecutor messenger;
    protected final List<String> toDart = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // One app per run, as on a phone: the last test's context must not take the credentials.
        FPUtility.context = null;
        // A new server per test, so state left by earlier tests on the server never carries over.
        server = new PushServer(Paths.get("stubs/server/data"));
        // Assigned before the plugin is attached, so requests made during the test go to this
        // run's server.
        NetworkUtility.serverUrl = server.url();
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        activity = controller.get();
        // Each call toward Dart is kept as one string, channel, method and arguments joined by
        // single spaces, which tests match by prefix and parse after it.
        DartExecutor.dartSide = (channel, method, arguments) -> toDart.add(channel + " " + method + " " + arguments);
        messenger = ExampleStart.attach(activity, plugin);
    }

    @After
    public void stop() {
        server.stop();
    }

    protected String call(String method, String arguments) throws Exception {
        // Arguments are written as JSON text and turned into a Map for the channel; 5000 is the
        // wait in ms for a reply, whose text tests compare, such as 'success: null' or 'not
        // implemented'.
        return ExampleStart.call(messenger, method, ExampleStart.toMap(new JSONObject(arguments)), 5000);
    }

    /** A call that sends no reply. */
    protected void send(String method, String arguments) throws Exception {
        ExampleStart.call(messenger, method, ExampleStart.toMap(new JSONObject(arguments)), 0);
    }

    protected static JSONObject success(String reply) throws Exception {
        // The reply itself is the assert message, so a failure shows the error text; after the
        // prefix the rest must be a JSON object.
        assertTrue(reply, reply != null && reply.startsWith("success: "));
        return new JSONObject(reply.substring("success: ".length()));
    }

    protected void token(String token) {
        // Delivers the token the way FCM does, through a Robolectric-built IntentService, which
        // the plugin then answers getToken with.
        Robolectric.setupService(IntentService.class).onNewToken(token);
    }

    /** The app's key and secret, as the app sets them. */
    protected void credentials() throws Exception {
        send("setAppKey", "{\"appKey\":\"" + APP_KEY + "\"}");
        send("setAppSecret", "{\"appSecret\":\"" + server.secretOf(APP_KEY) + "\"}");
    }

    /** Credentials, a token from FCM and setDevice, as an app starts. */
    protected JSONObject register() throws Exception {
        credentials();
        token("fcm-token-1");
        // setDevice must succeed; its JSON is returned for tests that check fields such as code.
        return success(call("setDevice", "{}"));
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        assertTrue("waited 5 s", ExampleStart.idleUntil(condition, 5000));
    }
}
