/*
 * Shows the runtime notification permission dialog when the device and the app's target SDK are
 * both Android 13 or later and the permission is not yet granted; otherwise it closes at once.
 * Only a grant calls PushCore.onNotificationPermissionGranted with the static permissionCallback,
 * and every path ends in finish().
 */
package com.ixvotor;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import prefs.PermissionFlags;

public class PermissionActivity extends Activity {
    /**
     * Must be set before this activity starts; it is read only when the permission is granted.
     */
    public static PushCore.PermissionListener permissionCallback;

    public final void requestNotificationPermission() {
        Application application = (Application) getApplicationContext();
        int targetSdkVersion = application.getApplicationInfo().targetSdkVersion;
        boolean shouldRequest = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && targetSdkVersion >= Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS")
            != PackageManager.PERMISSION_GRANTED;

        if (shouldRequest) {
            // The flag is stored before the dialog appears, so it is set even if the user denies
            // or dismisses it.
            PermissionFlags.setPermissionRequested(application, true);
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 419);
        } else finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestNotificationPermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 419) {
            // An interrupted request delivers an empty grantResults, which counts as not granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                PushCore.onNotificationPermissionGranted(getApplicationContext(), permissionCallback);
        }
        finish();
        // Zero animations make the activity close without a visible transition.
        overridePendingTransition(0, 0);
    }
}
