/*
 * Forwards a granted notification permission to a listener, passing the context along; a null
 * listener makes the call do nothing at all.
 */
package com.ixvotor;

import android.content.Context;

/**
 * Tells the app about the notification permission that PermissionActivity asked for.
 */
public final class PushCore {
    public interface PermissionListener {
        void onPermissionGranted(Context context);
    }

    public static void onNotificationPermissionGranted(Context context, PermissionListener listener) {
        if (listener != null) {
            listener.onPermissionGranted(context);
        }
    }
}
