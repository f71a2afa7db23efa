/*
 * Adapts FCM delivery to the SDK. An app subclasses this service and implements onMessage, which
 * receives the message data copied into a Bundle. A refreshed token is handed to FPUtility through
 * setTnValue. isAppForeground lets a subclass handle a message differently depending on whether
 * the app's process is in front.
 */
package com.belnovex.android;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

/**
 * FCM's service for the SDK: each message's data goes to onMessage with every key prefixed
 * "data.", and a new token is kept where BelnoVexManager reads it.
 */
public abstract class BelnoVexFcmListener extends FirebaseMessagingService {

	public abstract void onMessage(Context context, Bundle bundle);

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Bundle bundle = new Bundle();
		for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
			// The prefix is what readers of the bundle expect: a data key title arrives as
			// data.title, the key FingerNotification reads.
			bundle.putString("data." + entry.getKey(), entry.getValue());
		}
		onMessage(this, bundle);
	}

	@Override
	public void onNewToken(String token) {
		FPUtility.initInstance(getApplicationContext()).setTnValue(token);
	}

	/**
	 * @return whether this app's process is in the foreground
	 */
	public boolean isAppForeground() {
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
		// getRunningAppProcesses can return null, which is treated as not in the foreground.
		if (processes == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					&& getPackageName().equals(process.processName)) {
				return true;
			}
		}
		return false;
	}
}
