/*
 * Handles push messages for the game. sendToApp brings the activity forward and passes the message
 * extras to Unity's AndroidNotificationBridge. saveToLog records a message in shared preferences
 * and posts a system notification. register gets a registration id from gcm and sends it to Unity.
 * All notifications share one id, and the pending-message list in savedValues decides whether a
 * single or a stacked notification is shown until clearNotifications empties it. gcm is set only
 * in the service's onCreate, so register calls made earlier are held and replayed there.
 */
package net.talveren.mcn;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.af;
import android.util.Log;

import com.google.android.gms.c.b_2;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceivingService extends Service {
	
	private static final int kMaxRegisterAttempts = 8;
	
	public static final String kNumOfMissedMessagesKey = "num_of_missed_messages";
	public static final String kLinesOfMissedMessagesKey = "lines_of_message_count";
	private static final int kNotifNumber = 1302;
	private static final String kPendingMessages = "pending_messages";
	/**
	 * Set by createSavedValues; the static helpers create it on demand because they can run before
	 * the service exists.
	 */
	public static SharedPreferences savedValues;
	public static final String kProjectNumber = "YOUR_GCM_SENDER_ID";
	private static b_2 gcm;
	
	public static boolean sendToApp(Bundle extras, Context c, Class<?> activityClass) {
		boolean ret = false;
		Intent bringToForeground = new Intent();
		bringToForeground.setClass(c, activityClass);
		bringToForeground.putExtras(extras);
		// Needed because c need not be an Activity, and starting an activity from a non-activity
		// context requires a new task.
		bringToForeground.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		c.startActivity(bringToForeground);
		
		JSONObject dict = new JSONObject();
		
		for (String key : extras.keySet()) {
			try {
				dict.put(key, extras.get(key));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		try {
			// Only this send decides the return value: the result is true unless UnitySendMessage
			// throws UnsatisfiedLinkError, and the activity is started either way.
			UnityPlayer.UnitySendMessage("AndroidNotificationBridge", "onMessageReceived", dict.toString());
			ret = true;
		}
		catch (UnsatisfiedLinkError e) {
		}
		
		return ret;
	}
	
	static public void loadPreferences() {
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		createSavedValues(this);
		// gcm must exist before register can do anything, so a registration requested earlier
		// through _registerOnBind runs right after gcm is created.
		gcm = b_2.a(getBaseContext()); 
		if (_registerOnBind) {
			register(0);
			_registerOnBind = false;
		}
	}
	
	@Override
	public IBinder onBind(Intent i) {
		return null;
	}
	
	public static void clearNotifications(Context c) {
		createSavedValues(c);
		SharedPreferences.Editor ed = savedValues.edit();
		// Only the pending list is cleared, so the next message starts a fresh single
		// notification; the missed-message counters are left as they are.
		ed.remove(kPendingMessages);
		ed.commit();
	}
	
	protected static void createSavedValues(Context c) {
		savedValues = c.getSharedPreferences("PreferencesFile", Context.MODE_PRIVATE);
		// On newer systems the MODE_PRIVATE handle is replaced by one opened with
		// MODE_MULTI_PROCESS, so values written by another process are read again.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			savedValues = c.getSharedPreferences("PreferencesFile", Context.MODE_MULTI_PROCESS);
		}
	}
	
	/**
	 * Nothing is stored or shown when GameActivity's preferences file has notifications disabled;
	 * an absent flag counts as enabled.
	 */
	protected static void saveToLog(Bundle extras, Context c, Class<?> cl) {
		if (c.getSharedPreferences("MessagesFile", Context.MODE_MULTI_PROCESS).getBoolean(GameActivity.kNotificationsEnabledKey, true)) {
			if (savedValues == null) {
				createSavedValues(c);
			}
			SharedPreferences.Editor editor = savedValues.edit();
			//store the count of number of lines in a notification
			int linesOfMessageCount = 0;
			
			// Each extra becomes one MessageLineN entry of the form key=value; for example, two
			// extras give MessageLine0, MessageLine1 and a line count of 2. Entries left over from
			// an earlier, longer message are not removed, so readers must stop at
			// kLinesOfMissedMessagesKey.
			for (String key: extras.keySet()) {
				String messages = String.format("%s=%s", key, extras.getString(key));
				editor.putString("MessageLine" + linesOfMessageCount, messages);
				linesOfMessageCount++;
			}
			editor.putInt(kLinesOfMissedMessagesKey, linesOfMessageCount);
			editor.putInt(kNumOfMissedMessagesKey, savedValues.getInt(kNumOfMissedMessagesKey, 0) + 1);
			editor.commit();
			String title = extras.getString("title");
			if (title == null) {
				title = "Guardians of Haven";
			}
			Intent intent = new Intent(c, cl);
			// A message without a "message" extra is logged but not shown, since postNotification
			// ignores null or empty text.
			postNotification(title, extras.getString("message"), intent, c);
		}
	}
	
	protected static void postNotification(String title, String messageText, Intent intent, Context c) {
		Log.i("mcn-Notif", title + "; " + messageText);
		if (messageText != null && messageText.length() != 0) {
			List<String> messages = new ArrayList<String>();
			if (savedValues == null) {
				createSavedValues(c);
			}
			
			String storedString = savedValues.getString(kPendingMessages, "");
			if (!storedString.equals("")) {
				// The stored list is read back by splitting on commas, so a message that contains
				// a comma comes back as several entries.
				messages.addAll(Arrays.asList(storedString.split(",")));
			}
			messages.add(messageText);
			String implodedString = JSONUtils.implodeList(0, messages.size(), messages);
			SharedPreferences.Editor editor = savedValues.edit();
			editor.putString(kPendingMessages, implodedString);
			editor.commit();
			NotificationManager notificationManager = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
			
			// With stacking off, as GameActivity_Amazon sets it, every message is posted alone
			// even when earlier ones are pending.
			if (messages.size() <= 1 || !GameActivity.stackNotifications) {
				int notifIcon = c.getResources().getIdentifier("notif_icon", "drawable", c.getPackageName());
				PendingIntent pendingIntent = PendingIntent.getActivity(c, 0, intent, PendingIntent.FLAG_ONE_SHOT);
				Notification notification = new af.d(c).a(notifIcon).a(title).b(messageText).a(pendingIntent).a(true).a();
				
				Log.i("mcn-Notif", "Notify single; " + notification + "; icon res id: " + notifIcon + "; package name:" + c.getPackageName());
				
				// The fixed id kNotifNumber means each post replaces the notification already
				// shown instead of adding another.
				notificationManager.notify(kNotifNumber, notification);
			} else {
				Log.i("mcn-Notif", "Notify stack;");
				postNotificationStack(title, messageText, intent, c, messages);
			}
		}
	}
	
	protected static void postNotificationStack(String title, String messageText, Intent intent, Context c, List<String> messages) {
		int notifIcon = c.getResources().getIdentifier("notif_icon", "drawable", c.getPackageName());
		PendingIntent pendingIntent = PendingIntent.getActivity(c, 0, intent, PendingIntent.FLAG_ONE_SHOT);
		af.d builder = new af.d(c).a(notifIcon).a(title).a(pendingIntent).b(messageText).a(true);
		
		af.f style = new af.f();
		style.a(title);
		
		// Walks from the end so the newest message, which postNotification appended last, is
		// passed to style.b first.
		for (int i = messages.size() - 1; i >= 0; --i) {
			String message = messages.get(i);
			style.b(message);
		}
		
		builder.a(style);
		NotificationManager nm = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
		
		nm.notify(kNotifNumber, builder.a());
	}
	
	public static void register(final int attempt) {
		// Before the service has run onCreate there is nothing to register with, so the call is
		// remembered and replayed there.
		if (gcm == null) {
			MessageReceivingService._registerOnBind = true;
			return;
		}
		
		Runnable r = new Runnable() {
         	 public void run() {
         		 new AsyncTask<Void, Void, Void>(){
                     @Override
                     protected Void doInBackground(Void... params) {
                         try {
                            	 String registrationId = gcm.a(MessageReceivingService.kProjectNumber);
                             	Log.i("mcn","registrationId for token = " + registrationId);
  								UnityPlayer.UnitySendMessage("AndroidNotificationBridge", "onPushRegistered", registrationId);
                         } catch (IOException ex) {
                			   // Only SERVICE_NOT_AVAILABLE is retried; any other IOException ends
                			   // registration without telling Unity.
                			   if ("SERVICE_NOT_AVAILABLE".equals(ex.getMessage())) {
                				   Log.i("mcn","error for register " + ex.getMessage());
                				   if (attempt < kMaxRegisterAttempts) {
                					   // The retry is made from the worker thread, but register
                					   // posts its work back to the main looper, so each new
                					   // AsyncTask is still started on the main thread.
                					   MessageReceivingService.register(attempt + 1);
                				   }
                			   }
                         }
                         return null;
                     }
                 }.execute();
         	 }
         	};

         Handler handler = new Handler(Looper.getMainLooper());
         // The delay in milliseconds grows with the square of the attempt: attempt 0 runs at once,
         // 1 after 1000, 3 after 9000, and the last allowed attempt, 8, after 64000.
         handler.postDelayed(r, attempt * 1000 * attempt);
	}
	
	/**
	 * Set by register when gcm is still null, and cleared by onCreate after it registers.
	 */
	private static boolean _registerOnBind = false;
}
