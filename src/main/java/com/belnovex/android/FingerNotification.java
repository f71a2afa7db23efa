/*
 * Builds and posts one notification from push data. The setters only record look and channel
 * settings, and showNotification applies them, first creating the notification channel on Android
 * O and later when a channel name was given. Setters must therefore be called before
 * showNotification. Posting again with the same id replaces the earlier notification.
 */
package com.belnovex.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

/**
 * Posts a push message as a notification: the title and text come from the message's data
 * ("data.title", "data.msg"), the look from the setters.
 */
public class FingerNotification {
	private final Context context;
	private int notificationId;
	private int icon;
	private Integer color;
	/**
	 * Used as the channel id even when createChannel was never called, and in that case no channel
	 * is made for it here.
	 */
	private String channelId = "default";
	private String channelName;
	private long[] vibrate;
	private Integer lightColor;
	private int lightOnMs;
	private int lightOffMs;

	public FingerNotification(Context context) {
		this.context = context;
	}

	public void setNotificationIdentifier(int notificationId) {
		this.notificationId = notificationId;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public void setColor(int color) {
		this.color = color;
	}

	/**
	 * The channel is made when the notification is posted, with the vibration and lights set by
	 * then.
	 */
	public void createChannel(String channelId, String channelName) {
		this.channelId = channelId;
		this.channelName = channelName;
	}

	public void setVibrate(long[] vibrate) {
		this.vibrate = vibrate;
	}

	public void setLights(int color, int onMs, int offMs) {
		this.lightColor = color;
		this.lightOnMs = onMs;
		this.lightOffMs = offMs;
	}

	public void showNotification(Bundle data, PendingIntent contentIntent) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// On Android O and later, vibration and lights belong to the channel, and
		// createNotificationChannel does not change them for a channel that already exists. Only
		// the settings present when the channel is first created take effect.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channelName != null) {
			NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
			if (vibrate != null) {
				channel.enableVibration(true);
				channel.setVibrationPattern(vibrate);
			}
			if (lightColor != null) {
				channel.enableLights(true);
				channel.setLightColor(lightColor);
			}
			manager.createNotificationChannel(channel);
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
				.setSmallIcon(icon)
				.setContentTitle(data.getString("data.title"))
				.setContentText(data.getString("data.msg"))
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.setPriority(NotificationCompat.PRIORITY_HIGH);
		// These builder settings matter below Android O, where there are no channels. On later
		// versions the channel's settings govern.
		if (color != null) {
			builder.setColor(color);
		}
		if (vibrate != null) {
			builder.setVibrate(vibrate);
		}
		if (lightColor != null) {
			builder.setLights(lightColor, lightOnMs, lightOffMs);
		}
		// notificationId is 0 unless it was set, so every notification from an instance without an
		// id replaces the previous one.
		manager.notify(notificationId, builder.build());
	}
}
