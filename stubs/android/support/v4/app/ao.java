/*
 * Stand-in for the support library's notification manager compat: hands on to the framework's
 * NotificationManager.
 */
package android.support.v4.app;

import android.app.NotificationManager;
import android.content.Context;

public class ao {

	private final NotificationManager _manager;

	private ao(Context context) {
		_manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public static ao a(Context context) {
		return new ao(context);
	}

	/** Whether the user lets this app post notifications. */
	public boolean a() {
		return _manager.areNotificationsEnabled();
	}
}
