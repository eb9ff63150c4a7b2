/*
 * Stand-in for the support library's notification compat builder: hands on to the framework's
 * Notification.Builder and Notification.InboxStyle.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class af {

	/** The builder. */
	public static class d {
		private final Notification.Builder _builder;

		public d(Context context) {
			_builder = new Notification.Builder(context);
		}

		public d a(int icon) {
			_builder.setSmallIcon(icon);
			return this;
		}

		public d a(CharSequence title) {
			_builder.setContentTitle(title);
			return this;
		}

		public d b(CharSequence text) {
			_builder.setContentText(text);
			return this;
		}

		public d a(PendingIntent intent) {
			_builder.setContentIntent(intent);
			return this;
		}

		public d a(boolean autoCancel) {
			_builder.setAutoCancel(autoCancel);
			return this;
		}

		public d a(f style) {
			_builder.setStyle(style._style);
			return this;
		}

		public Notification a() {
			return _builder.build();
		}
	}

	/** The inbox style: a title and one line a message. */
	public static class f {
		private final Notification.InboxStyle _style = new Notification.InboxStyle();

		public f a(CharSequence title) {
			_style.setBigContentTitle(title);
			return this;
		}

		public f b(CharSequence line) {
			_style.addLine(line);
			return this;
		}
	}
}
