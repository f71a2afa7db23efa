/*
 * Exercises the plugin's server calls against the PushServer replacement, each test starting from
 * the fresh server and app state that PluginTestBase sets up. Replies come back as 'success: '
 * plus JSON or 'error <code>: <message>'. Tests check both the server's view, through
 * getDeviceInfo, getAppReport and the push lists, and the local copies FPUtility keeps, such as
 * tags, the ti value and the push flags. Later calls in a test depend on the state earlier ones
 * left on the server, so their order matters.
 */
package com.belnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;

import com.belnovex.android.BelnoVexManager;
import com.belnovex.android.FPConstants;
import com.belnovex.android.FPPreferences;
import com.belnovex.android.FPUtility;
import com.belnovex.android.NetworkUtility;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.security.KeyPairGenerator;
import java.util.Arrays;

/** Server calls over the channel: each answered from what the server computed of the earlier ones. */
public class ServerCallsTest extends PluginTestBase {
    @Test
    public void registrationStoresTheServersDeviceIdAndRecord() throws Exception {
        // fileAccessEnabled is static, so it is turned on only for this registration, with the
        // storage permission and an external dir in place, and the finally turns it off for later
        // tests.
        FPConstants.fileAccessEnabled = true;
        shadowOf(activity.getApplication()).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE");
        ShadowEnvironment.addExternalDir("external");
        try {
            // '0000' is the code in a successful setDevice reply; the ti value is '1' for the
            // first device registered on this server.
            assertEquals("0000", register().getString("code"));
            assertEquals("1", FPUtility.getInstance().getTiValue());
            assertEquals("1", FPUtility.getInstance().getXmlFileValue(APP_KEY, FPConstants.getInstance().xix(), 4));
        } finally {
            FPConstants.fileAccessEnabled = false;
        }
        JSONObject info = success(call("getDeviceInfo", "{}"));
        assertEquals("fcm-token-1", info.getString("token"));
        assertEquals(APP_KEY, info.getString("app_key"));
        assertEquals(FPUtility.getInstance().getIValue(), info.getString("device_id"));
        // The server's device id is 64 characters long, and api is 35, the SDK these tests run on.
        assertEquals(64, info.getString("device_id").length());
        assertEquals("35", info.getString("api"));
        // Registering again is the same device.
        success(call("setDevice", "{}"));
        assertEquals(1, success(call("getAppReport", "{}")).getInt("devices"));
    }

    @Test
    public void credentialsAndTokenAreRequiredAndChecked() throws Exception {
        // Checks run in a fixed order: app key, then token, then the server's lookup of the key,
        // then the signature; each error shows only once the earlier need is met.
        assertEquals("error " + BelnoVexManager.NO_APP_KEY + ": app key is not set", call("setDevice", "{}"));
        credentials();
        assertEquals("error " + BelnoVexManager.NO_TOKEN + ": push token is not set", call("setDevice", "{}"));
        token("fcm-token-1");
        // An app key the server doesn't know passes the local checks and fails on the server with
        // 2001.
        send("setAppKey", "{\"appKey\":\"other-app\"}");
        assertEquals("error 2001: unknown app key", call("setDevice", "{}"));
        // A key pair that is not the app's: the server can't open the signature.
        send("setAppKey", "{\"appKey\":\"" + APP_KEY + "\"}");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        // Only the public half is sent, Base64 with no line breaks, the same form the app's secret
        // takes.
        String otherSecret = Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
        send("setAppSecret", "{\"appSecret\":\"" + otherSecret + "\"}");
        assertEquals("error 2002: invalid signature", call("setDevice", "{}"));
        // A secret that is no key at all: no signature is made, and the text to sign is not sent.
        send("setAppSecret", "{\"appSecret\":\"abcde\"}");
        assertEquals("error 2002: invalid signature", call("setDevice", "{}"));
        // Encrypting with a string that is not a key gives null instead of throwing.
        assertNull(FPUtility.getInstance().encryptWithPublicKey("bm90IGEga2V5", "1|202612161200"));
    }

    @Test
    public void requestsBeforeRegistrationAndWithoutServerFail() throws Exception {
        credentials();
        // With credentials set but no setDevice, the server answers 2003.
        assertEquals("error 2003: device is not registered", call("getDeviceInfo", "{}"));
        server.stop();
        // Once the server is stopped, the failure is local: a NETWORK_ERROR code followed by
        // whatever message the connection gave.
        assertTrue(call("getDeviceInfo", "{}").startsWith("error " + NetworkUtility.NETWORK_ERROR + ": "));
    }

    @Test
    public void tagsAreKeptOnTheServerAndLocally() throws Exception {
        register();
        success(call("setTag", "{\"tag\":\"sports\"}"));
        success(call("setTag", "{\"tag\":\"news\"}"));
        // The tags come back as news, sports though they were set as sports, news, and getDtList
        // holds the same order locally.
        assertEquals("[\"news\",\"sports\"]", success(call("getDeviceTag", "{}")).getJSONArray("tags").toString());
        assertEquals(Arrays.asList("news", "sports"), FPUtility.getInstance().getDtList());
        success(call("removeTag", "{\"tag\":\"news\"}"));
        assertEquals("[\"sports\"]", success(call("getAllTag", "{}")).getJSONArray("tags").toString());
        assertEquals(Arrays.asList("sports"), FPUtility.getInstance().getDtList());
        // Removing a tag the device doesn't have is a server error 2004.
        assertEquals("error 2004: tag not set on this device", call("removeTag", "{\"tag\":\"news\"}"));
        assertEquals("error " + BelnoVexManager.INVALID_INPUT + ": invalid value: it's", call("setTag", "{\"tag\":\"it's\"}"));
        // Each of these is rejected with INVALID_INPUT and a message naming the value:
        // parentheses, a semicolon, a plus and comment openers.
        for (String tag : new String[]{"sale(50)", "a;b", "a+b", "/*a*/", "<!--a"}) {
            assertEquals("error " + BelnoVexManager.INVALID_INPUT + ": invalid value: " + tag, call("setTag", "{\"tag\":\"" + tag + "\"}"));
        }
        // removeAllTag empties both the server's list and the local one.
        success(call("removeAllTag", "{}"));
        assertEquals(0, success(call("getDeviceTag", "{}")).getJSONArray("tags").length());
        assertTrue(FPUtility.getInstance().getDtList().isEmpty());
    }

    @Test
    public void uniqueIdentityLeavesTheAppsOtherDevicesWithTheMessage() throws Exception {
        register();
        success(call("setIdentity", "{\"identity\":\"gold-member\"}"));
        // With the identity set, getPushContent finds message 104 for tag gift in push mode.
        assertEquals("104", success(call("getPushContent", "{\"tag\":\"gift\",\"mode\":\"push\"}")).getString("idx"));
        // A second phone: another install, another device id.
        FPPreferences.appPrefs.edit().clear().commit();
        register();
        // With the preferences cleared above, this register made a new device, the server's
        // second, so ti is now 2.
        assertEquals("2", FPUtility.getInstance().getTiValue());
        // The second device takes gold-member uniquely and has the server send 'Signed in
        // elsewhere' to the app's other devices.
        success(call("setUniqueIdentity", "{\"identity\":\"gold-member\",\"isReceiveMessage\":true,\"message\":\"Signed in elsewhere\"}"));
        assertEquals("gold-member", success(call("getDeviceInfo", "{}")).getString("identity"));
        // Setting the local ti back to 1 makes getDeviceInfo speak for the first device, whose
        // identity is now empty and which received the message.
        FPUtility.getInstance().setTiValue("1");
        assertEquals("", success(call("getDeviceInfo", "{}")).getString("identity"));
        assertEquals("Signed in elsewhere", success(call("getPushContent", "{\"tag\":\"unique_identity\",\"mode\":\"push\"}")).getString("msg"));
        success(call("removeIdentity", "{}"));
        // setIdentity with no identity argument is rejected as invalid value: null.
        assertEquals("error " + BelnoVexManager.INVALID_INPUT + ": invalid value: null", call("setIdentity", "{}"));
    }

    @Test
    public void pushFlagsAreKeptOnTheServerAndLocally() throws Exception {
        register();
        success(call("setPushEnable", "{\"isAlive\":false}"));
        success(call("setAdvertisePushEnable", "{\"isAlive\":false}"));
        success(call("setPushAlive", "{\"isAlive\":false}"));
        assertFalse(FPUtility.getInstance().getPrFlag());
        assertTrue(FPUtility.getInstance().getAprFlag());
        assertFalse(FPUtility.getInstance().getAprValue());
        JSONObject info = success(call("getDeviceInfo", "{}"));
        assertFalse(info.getBoolean("push_enable") || info.getBoolean("advertise_enable") || info.getBoolean("alive"));
        JSONObject report = success(call("getAppReport", "{}"));
        assertEquals(0, report.getInt("push_enabled") + report.getInt("advertise_enabled") + report.getInt("alive"));
        // With push turned off, getPushList returns no messages.
        assertEquals(0, success(call("getPushList", "{}")).getJSONArray("list").length());
    }

    @Test
    public void historyPagesAndOpenedPushReachTheReport() throws Exception {
        register();
        success(call("setTag", "{\"tag\":\"sports\"}"));
        // With the sports tag set, three messages are listed.
        assertEquals(3, success(call("getPushList", "{}")).getJSONArray("list").length());
        success(call("setAdvertisePushEnable", "{\"isAlive\":false}"));
        // Turning advertising off leaves two: total is 2, and with listcnt 1 each page holds one,
        // 101 on page 1 and 103 on page 2.
        JSONObject page = success(call("getPushListPage", "{\"page\":1,\"listcnt\":1}"));
        assertEquals(2, page.getInt("total"));
        assertEquals("101", page.getJSONArray("list").getJSONObject(0).getString("idx"));
        assertEquals("103", success(call("getPushListPage", "{\"page\":2,\"listcnt\":1}")).getJSONArray("list").getJSONObject(0).getString("idx"));
        // Page 3 lies past the two messages, an error 2004 rather than an empty list.
        assertEquals("error 2004: no messages on page 3", call("getPushListPage", "{\"page\":3,\"listcnt\":1}"));
        assertEquals("error 2004: no message with that tag and mode", call("getPushContent", "{\"tag\":\"sale\",\"mode\":\"ad\"}"));

        success(call("checkPush", "{\"data.src\":\"fp\",\"data.idx\":\"103\"}"));
        success(call("checkPush", "{\"data.src\":\"fp\",\"data.idx\":\"103\"}"));
        // checkPush without data.src still reaches the server, which answers 2004 for a message
        // this device wasn't sent.
        assertEquals("error 2004: no such message for this device", call("checkPush", "{\"data.idx\":\"104\"}"));
        JSONObject report = success(call("getAppReport", "{}"));
        // Opening 103 twice counts once, so opened is 1.
        assertEquals(1, report.getInt("opened"));
        assertEquals(2, report.getInt("sent"));
    }
}
