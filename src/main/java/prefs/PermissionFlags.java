/*
 * Stores whether a permission request was made under one key in the default SharedPreferences;
 * apply updates memory at once and writes to disk asynchronously.
 */
package prefs;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Flags about permission requests, kept in the app's default preferences.
 */
public final class PermissionFlags {
    public static final String PERMISSION_REQUESTED = "permission_requested";

    public static void setPermissionRequested(Context context, boolean requested) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PERMISSION_REQUESTED, requested).apply();
    }
}
