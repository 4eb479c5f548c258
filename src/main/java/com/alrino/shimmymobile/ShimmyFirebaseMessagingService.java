package com.alrino.shimmymobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives Firebase Cloud Messaging callbacks. A refreshed token goes out as an app-wide
 * broadcast, and a message body becomes a system notification.
 */
public class ShimmyFirebaseMessagingService extends FirebaseMessagingService {

	private String channelId = "ShimmyMobileService";
	private NotificationChannel channel = null;
	private int count = 0;

	public ShimmyFirebaseMessagingService() {
		Log.d("ShimmyMobileActivity", "ShimmyFirebaseMessagingService");
	}

	/**
	 * Called when a new FCM registration token is generated.
	 */
	@Override
	public void onNewToken(String token) {
		Log.d("ShimmyMobileActivity", "Refreshed token: " + token);
		sendRegistrationToServer(token);
	}

	/**
	 * Broadcasts the new token to the rest of the app.
	 *
	 * @param token The new token.
	 */
	private void sendRegistrationToServer(String token) {
		// Receivers must match the action "FIREBASE-TOKEN" and the extra key "firebase-token"
		// exactly, or the token never reaches them.
		Intent messageEvent = new Intent("FIREBASE-TOKEN");
		messageEvent.putExtra("firebase-token", token);
		this.sendBroadcast(messageEvent);
	}

	/**
	 * Called when message is received.
	 *
	 * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.d("ShimmyMobileActivity", "From: " + remoteMessage.getFrom());

		// Check if message contains a data payload.
		if (remoteMessage.getData().size() > 0) {
			Map<String, String> data = remoteMessage.getData();
			String noticeId = data.get("notice_id");

			Log.d("ShimmyMobileActivity", "Message data payload: " + data);

			// A data message shows a notification only when it has both notice_id and a
			// notification payload. Data-only messages, or ones without notice_id, show nothing.
			if (noticeId != null && remoteMessage.getNotification() != null) {
				sendNotification(remoteMessage.getNotification().getBody(), noticeId);
			}
		} else if (remoteMessage.getNotification() != null) {
			sendNotification(remoteMessage.getNotification().getBody());
		}

		// Check if message contains a notification payload.
		if (remoteMessage.getNotification() != null) {
			Log.d("ShimmyMobileActivity", "Message Notification Body: " + remoteMessage.getNotification().getBody());
		}

	}

	/**
	 * Create and show a simple notification containing the received FCM message.
	 *
	 * @param messageBody FCM message body received.
	 * @param noticeId    notice id passed on to the activity when the notification is tapped.
	 */
	private void sendNotification(String messageBody, String noticeId) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder notificationBuilder = new Notification.Builder(this);

		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		notificationBuilder.setContentTitle("Shimmy Notification");
		notificationBuilder.setContentText(messageBody);
		notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
		notificationBuilder.setAutoCancel(true);
		notificationBuilder.setSound(defaultSoundUri);

		// Set the intent that will fire when the user taps the notification
		Intent intent = new Intent(this, ShimmyMobileActivity.class);
		intent.putExtra("notice_id", noticeId);
		// If ShimmyMobileActivity is already in the task, the activities above it are cleared and
		// it receives the intent.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Each notification gets a new request code. Without it, an existing PendingIntent could
		// be reused and keep the earlier notice_id extra. The counter belongs to this service
		// instance and starts again from 1 when the service is recreated.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, ++count, intent, PendingIntent.FLAG_IMMUTABLE);
		notificationBuilder.setContentIntent(pendingIntent);
		notificationBuilder.setPriority(Notification.PRIORITY_MAX);


		// Notification channels exist only from API 26. The channel is created once per service
		// instance, and recreating an existing channel id has no effect.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (channel == null) {
				channel = new NotificationChannel(channelId, "ShimmyMobile Notifications", NotificationManager.IMPORTANCE_DEFAULT);
				notificationManager.createNotificationChannel(channel);
			}

			notificationBuilder.setChannelId(channelId);
		}

		// The id is always 0, so each notification replaces the previous one from either method.
		notificationManager.notify(0, notificationBuilder.build());
	}

	/**
	 * Create and show a simple notification containing the received FCM message body.
	 *
	 * @param messageBody FCM message body received.
	 */
	private void sendNotification(String messageBody) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder notificationBuilder = new Notification.Builder(this);

		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		notificationBuilder.setContentTitle("Shimmy Notification");
		notificationBuilder.setContentText(messageBody);
		notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
		notificationBuilder.setAutoCancel(true);
		notificationBuilder.setSound(defaultSoundUri);
		notificationBuilder.setPriority(Notification.PRIORITY_MAX);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (channel == null) {
				channel = new NotificationChannel(channelId, "ShimmyMobile Notifications", NotificationManager.IMPORTANCE_DEFAULT);
				notificationManager.createNotificationChannel(channel);
			}

			notificationBuilder.setChannelId(channelId);
		}

		notificationManager.notify(0, notificationBuilder.build());
	}

}
