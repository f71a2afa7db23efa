/*
 * Starts PermissionActivity under Robolectric and checks the request it makes, the flag it stores
 * and how it finishes. listen installs a listener that collects each granted context, so tests
 * count listener calls by the list's size, and start builds and fully sets up a fresh activity
 * each time. Results are fed by calling onRequestPermissionsResult directly with the activity's
 * request code.
 */
package com.belnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.ixvotor.PermissionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import prefs.PermissionFlags;

/** The notification permission screen, on SDK 35 with the manifest's target SDK 34. */
@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    private static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
    private final List<Context> granted = new ArrayList<>();

    @Before
    public void listen() {
        // permissionCallback is a static field, so each test's listener replaces the previous one;
        // the method reference adds each granted context to this test's list.
        PermissionActivity.permissionCallback = granted::add;
    }

    private PermissionActivity start() {
        return Robolectric.buildActivity(PermissionActivity.class).setup().get();
    }

    @Test
    public void asksForThePermissionAndAGrantReachesTheListener() {
        PermissionActivity activity = start();
        // The request code here is the one onRequestPermissionsResult is called with below; the
        // activity stays open while the request is pending.
        assertEquals(419, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The flag is already true once the request is made, before any answer arrives.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(PermissionFlags.PERMISSION_REQUESTED, false));
        assertFalse(activity.isFinishing());

        activity.onRequestPermissionsResult(419, new String[]{POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, granted.size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDenialOrAnEmptyResultClosesWithoutTellingTheListener() {
        PermissionActivity activity = start();
        activity.onRequestPermissionsResult(419, new String[]{POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        // A second activity gets empty arrays, as Android gives when the request is interrupted;
        // neither this nor the denial adds to granted.
        start().onRequestPermissionsResult(419, new String[0], new int[0]);
        assertTrue(granted.isEmpty());
    }

    @Test
    public void alreadyGrantedClosesAtOnceWithoutAsking() {
        // Granting on the application before start makes the activity finish without a request and
        // without writing PERMISSION_REQUESTED at all, not even false.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(POST_NOTIFICATIONS);
        PermissionActivity activity = start();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(activity.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains(PermissionFlags.PERMISSION_REQUESTED));
    }
}
