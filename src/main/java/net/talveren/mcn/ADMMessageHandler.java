/*
 * Handles messages and registration events from the Amazon Device Messaging library. While
 * GameActivity.inBackground is false, a received message's extras go straight to the running app
 * through MessageReceivingService.sendToApp. If that call returns false, or the app is in the
 * background, the extras are stored with saveToLog instead. A successful registration sends its id
 * to Unity's AndroidNotificationBridge object. postNotification builds and posts a notification
 * that reopens the given intent when tapped.
 */
package net.talveren.mcn;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.af;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.unity3d.player.UnityPlayer;

public class ADMMessageHandler extends ADMMessageHandlerBase
{
	/**
	 * Every notification from postNotification is posted under this one id, so a new notification
	 * replaces any one still shown instead of stacking.
	 */
	private static final int kNotifNumber = 1302;

	public static class Receiver extends ADMMessageReceiver
	{
		public Receiver()
		{
			super(ADMMessageHandler.class);
		}
	}

	public ADMMessageHandler()
	{
		super(ADMMessageHandler.class.getName());
	}

	@Override
	protected void onMessage(Intent intent) {
		final Bundle extras = intent.getExtras();
		if(!GameActivity.inBackground) {
			if(!MessageReceivingService.sendToApp(extras, this.getApplicationContext(), GameActivity_Amazon.class)) {
				MessageReceivingService.saveToLog(extras, this.getApplicationContext(), GameActivity_Amazon.class);
			}
		} else {
			MessageReceivingService.saveToLog(extras, this.getApplicationContext(), GameActivity_Amazon.class);
		}
	}

	protected static void postNotification(String Message, String Description, Intent returnTo, Context c)
	{
		NotificationManager notificationMng = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE); 

		final int icon = c.getResources().getIdentifier("app_icon", "drawable", c.getPackageName());
		// FLAG_ONE_SHOT lets the pending intent be sent only once, so a tap launches returnTo a
		// single time.
		PendingIntent contentIntent = PendingIntent.getActivity(c, 0, returnTo, PendingIntent.FLAG_ONE_SHOT);

		af.d notification = new af.d(c)
		.a(icon)
		.a(Message)
		.b(Description)
		.a(contentIntent)
		.a(true);
		notificationMng.notify(kNotifNumber, notification.a()); // Post a notification so that the user can tap on the icon to return to the app.
	}

	@Override
	protected void onRegistered(final String newRegistrationId) {
		Log.i("mcn",
			"registrationId for token = " + newRegistrationId);
			
		// The id goes to Unity as the argument of onPushRegistered, and the log line above also
		// records it.
		UnityPlayer.UnitySendMessage("AndroidNotificationBridge", "onPushRegistered", newRegistrationId);
	}

	@Override

	protected void onUnregistered(final String deregisteredId) {
	}

	@Override
	protected void onRegistrationError(String error) {
		Log.e("mcn", "Failed to register with ADM service");
	}
}
