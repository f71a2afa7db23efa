/*
 * Drives showInAppPush through the plugin channel on a Robolectric FragmentActivity, then checks
 * what the popup fragments show, which events go back to Dart and which read and click counts the
 * server replacement records. shown finds a displayed fragment of a type, event parses the nth
 * showInAppPush message recorded toward Dart, and assertFigure polls getAppReport until a count
 * arrives. The popups appear after the call's reply, so tests wait for the fragment and idle the
 * main looper before asserting. Each request in a test depends on what the earlier ones left, so
 * their order matters.
 */
package com.belnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belnovex.android.BelnoVexManager;
import com.belnovex.android.FPModalStylePopup;
import com.belnovex.android.FPPushStylePopup;
import com.belnovex.android.FPUtility;
import com.belnovex.android.R;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;

/** In-app campaigns: showInAppPush on the Flutter app's FragmentActivity. */
public class InAppCampaignTest extends PluginTestBase {
    /**
     * Returns the first fragment of the given type that still has a view, or null; a fragment that
     * is added but whose view is gone counts as not shown.
     */
    private <T extends Fragment> T shown(Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.getView() != null) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /**
     * Checks that the message at that index exists and was a showInAppPush on the plugin channel,
     * then parses the JSON after the prefix. The base's dartSide records each call as channel,
     * method and arguments joined by spaces.
     */
    private JSONObject event(int index) throws Exception {
        String prefix = "belnovex_plugin showInAppPush ";
        assertTrue(toDart.toString(), toDart.size() > index && toDart.get(index).startsWith(prefix));
        return new JSONObject(toDart.get(index).substring(prefix.length()));
    }

    /** Reads and clicks reach the server off the main thread: asks until the figure is there. */
    private void assertFigure(String name, int expected) throws Exception {
        // Starts at -1 so the first comparison fails for any real count; the loop then polls up to
        // 100 times, 20 ms apart, about two seconds in all.
        int figure = -1;
        for (int i = 0; i < 100 && figure != expected; i++, Thread.sleep(20)) {
            figure = success(call("getAppReport", "{}")).getInt(name);
        }
        assertEquals(name, expected, figure);
    }

    @Test
    public void modalPopupShowsTheImageAndReportsReadAndClick() throws Exception {
        register();
        // The call answers at once with null; the popup is added later, so waitFor polls until the
        // fragment has a view.
        assertEquals("success: null", call("showInAppPush", "{}"));
        waitFor(() -> shown(FPModalStylePopup.class) != null);
        FPModalStylePopup modal = shown(FPModalStylePopup.class);
        // An image campaign loads a drawable and shows the relative container while hiding the
        // linear one.
        assertNotNull(modal.imageView.getDrawable());
        assertEquals(View.VISIBLE, modal.relativeContainer.getVisibility());
        assertEquals(View.GONE, modal.linearContainer.getVisibility());
        assertFigure("campaign_read", 1);

        modal.imageView.performClick();
        // Idling the main looper runs the work the click posted, so the Click event and the
        // dismissal are done before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Click", event(0).getString("event"));
        assertEquals("11", event(0).getJSONObject("data").getString("c_idx"));
        // Clicking also closes the popup, so no modal with a view remains.
        assertEquals(null, shown(FPModalStylePopup.class));
        assertFigure("campaign_click", 1);
    }

    @Test
    public void notTodayKeepsTheCampaignAwayAndTheCardSlidesOutByItself() throws Exception {
        register();
        send("showInAppPush", "{}");
        waitFor(() -> shown(FPModalStylePopup.class) != null);
        shown(FPModalStylePopup.class).getView().findViewById(R.id.txtv_today_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("NotToday", event(0).getString("event"));
        assertEquals("201", event(0).getJSONObject("data").getString("m_idx"));

        send("showInAppPush", "{}");
        waitFor(() -> shown(FPPushStylePopup.class) != null);
        FPPushStylePopup card = shown(FPPushStylePopup.class);
        assertEquals("Flash deal", ((TextView) card.getView().findViewById(R.id.txtv_title)).getText().toString());
        assertEquals("Ends in one hour", ((TextView) card.getView().findViewById(R.id.txtv_message)).getText().toString());
        assertFigure("campaign_read", 2);
        // The card closes by itself: the main looper is advanced one simulated second at a time,
        // at most ten seconds, until the card's view is gone.
        for (int i = 0; i < 10 && shown(FPPushStylePopup.class) != null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(null, shown(FPPushStylePopup.class));

        // Remembers how many messages went to Dart so the third request's reply is read at its own
        // index, not at the earlier NotToday event.
        int events = toDart.size();
        send("showInAppPush", "{}");
        waitFor(() -> toDart.size() > events);
        assertEquals("Failed", event(events).getString("event"));
        // The third request finds no campaign to show, so the plugin reports Failed with code
        // NO_CAMPAIGN and no modal appears.
        assertEquals(BelnoVexManager.NO_CAMPAIGN, event(events).getJSONObject("data").getString("code"));
        assertEquals(null, shown(FPModalStylePopup.class));
    }

    @Test
    public void rotationClosesTheRestoredPopupAndTheNextOneShowsOnTheNewActivity() throws Exception {
        register();
        send("showInAppPush", "{}");
        waitFor(() -> shown(FPModalStylePopup.class) != null);

        // Simulates rotation in the order Flutter uses: detach for config changes, recreate the
        // activity, reattach with the new one; after idling, the restored modal must be gone.
        plugin.onDetachedFromActivityForConfigChanges();
        activity = controller.recreate().get();
        plugin.onReattachedToActivityForConfigChanges(() -> activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shown(FPModalStylePopup.class));
        // A new request must show on the recreated activity, which shown now searches because
        // activity was replaced.
        send("showInAppPush", "{}");
        waitFor(() -> shown(FPModalStylePopup.class) != null);
    }

    @Test
    public void campaignsKeptAwayForTheDayAreAllRemembered() {
        // Needs neither the server nor registration: two entries appended just now must both
        // survive pruneOldEntries and stay findable, one of them containing a space.
        FPUtility utility = FPUtility.initInstance(activity);
        utility.appendCmEntry("0107");
        utility.appendCmEntry("m 8");
        utility.pruneOldEntries();
        assertTrue(utility.containsCmValue("0107"));
        assertTrue(utility.containsCmValue("m 8"));
    }
}
