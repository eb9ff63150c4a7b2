/*
 * Unity activity that loads a native library, starts MessageReceivingService and exposes public
 * methods for billing, game services, asset loading, the wake lock, device info and local
 * notifications. Billing and game calls are forwarded to IBillingService and IGamesService, and
 * loader calls are forwarded to Loader. Static fields share state with code running outside the
 * activity. inBackground is set by lifecycle callbacks and decides whether alarms post
 * notifications. pendingMessages stores the scheduled notifications as one JSON object keyed by
 * id, plus the last request code. Each local notification is an AlarmManager broadcast to
 * CreateMessage under its own request code, so each can be cancelled separately.
 */
package net.talveren.mcn;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ao;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.talveren.util.UserKeyGenerator;

import org.json.JSONException;
import org.json.JSONObject;

public class GameActivity extends UnityPlayerActivity {

	/**
	 * Static handle to the live activity, set in onCreate and cleared in onDestroy; runOnUIThread
	 * needs it non-null, so it only works between those two calls.
	 */
	public static GameActivity sharedActivity = null;
	
	public static SharedPreferences pendingMessages = null;
	/**
	 * Starts true, so anything checked before the first onResume treats the app as backgrounded.
	 * onResume sets it to false, and onPause, onStop and onDestroy set it back to true.
	 */
	public static Boolean inBackground = true;
	public static boolean stackNotifications = true;

	/**
	 * Key for the last alarm request code handed out by registerTimedNotification.
	 */
	public static String kLastIntentCodeKey = "last_intent_code";
	/**
	 * Key for the JSON object of scheduled notifications, keyed by notification id.
	 */
	public static String kPendingIntentCodeKey = "pending_intent_code";
	/**
	 * Key for the flag written by setNotificationOn and read by CreateMessage, which defaults it
	 * to true.
	 */
	public static String kNotificationsEnabledKey = "notifications_enabled";

	/**
	 * Static, and created anew in each onCreate, so only one activity's lock is reachable at a
	 * time.
	 */
	private static PowerManager.WakeLock _wakeLock = null;

	// Services
	IBillingService _billingService;
	IGamesService _gamesService;
	NotificationManager _notificationManager;

	// Constructor-land ///////////////////////////////////////////////////////

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		sharedActivity = this;
		
		pendingMessages = getSharedPreferences("MessagesFile", Context.MODE_PRIVATE);
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
			// Above Gingerbread the file is reopened in MODE_MULTI_PROCESS so reads pick up writes
			// from other processes; CreateMessage opens the same file in that mode.
			pendingMessages = getSharedPreferences("MessagesFile", Context.MODE_MULTI_PROCESS);
		}
		
		ApplicationInfo appInfo = this.getApplicationInfo();
		Log.i("mcn", "native library dir = " + appInfo.nativeLibraryDir);

		// Only libcompress.so from the app's native library directory is tried. A missing file is
		// logged and startup goes on. UnsatisfiedLinkError is an Error, not an Exception, so it
		// needs its own catch; both are printed and ignored.
		String libsToLoad[] = { appInfo.nativeLibraryDir + "/libcompress.so" };
		for (int i = 0; i < libsToLoad.length; i++) {
			String f = libsToLoad[i];
			Log.i("mcn", "trying to load library: " + f);
			try {
				File lib = new File(f);
				if (lib.exists()) {
					Log.i("mcn", "library file found");
					System.load(f);
				} else {
					Log.e("mcn", "library file not found");
				}
			} catch (Exception e) {
				e.printStackTrace();
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
			}
		}

		Loader.onCreate(this);

		startService(new Intent(this, MessageReceivingService.class));

		super.onCreate(savedInstanceState);

        final PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // A screen-dim wake lock is created but not held. acquireWakeLock and releaseWakeLock
        // check isHeld first, so repeated calls neither stack the lock nor release one that is not
        // held.
        _wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "ovk-download");
	}

	/**
	 * Receives the alarms set by registerTimedNotification. It shows a notification only while the
	 * app is backgrounded and notifications are enabled. The flag is read through the context, as
	 * the process may have been started for this alarm alone; enabled is the default.
	 */
	public static class CreateMessage extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("mcn-Notif", "notif call for = " + intent.getStringExtra("id"));
			// While the activity is resumed, inBackground is false and the alarm passes without a
			// notification.
			if (inBackground) {
				Log.i("mcn-Notif", "posting notification");
				boolean pushEnabled = context.getSharedPreferences("MessagesFile", Context.MODE_MULTI_PROCESS).getBoolean(kNotificationsEnabledKey, true);
				if (pushEnabled) {					
					// The msg and desc extras set by registerTimedNotification are passed on, and
					// the tap intent targets GameActivity_Google.
					MessageReceivingService.postNotification(intent.getStringExtra("msg"), intent.getStringExtra("desc"), new Intent(context, GameActivity_Google.class), context);
				}
			}
		}
	}

    @Override
    public void onStop(){
    	inBackground = true;
    	// The games service is stopped before the activity's own onStop runs.
    	if (_gamesService != null) _gamesService.onStop();
    	super.onStop();
    }
    
    @Override
	public void onPause() {
		inBackground = true;
		super.onPause();
	}

	@Override
	public void onResume() {
		// Notifications already shown are cleared when the app comes to the front.
		MessageReceivingService.clearNotifications(this);
		inBackground = false;
		super.onResume();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void disableActionBar(){
		// TargetApi adds no runtime check, so callers must be on Honeycomb or later, where
		// getActionBar exists.
		getActionBar().hide();
	}
	


	public static void runOnUIThread(Runnable runnable) {
		// Posts the runnable to the UI thread of the activity held in sharedActivity.
		sharedActivity.runOnUiThread(runnable);
	}
	
	@Override
	protected void onDestroy() {
		sharedActivity = null;
		
		inBackground = true;
		// The next onCreate replaces the static lock, so a held one is released here.
		releaseWakeLock();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Every result goes to the billing service, which acts only on kBillingIntentCode; the
		// games service also gets it when one is set.
		_billingService.onActivityResult(requestCode, resultCode, data);
		
		if (_gamesService != null) {
			_gamesService.onActivityResult(requestCode, resultCode, data);
		}
	}

	// IAP native methods /////////////////////////////////////////////////////

	public void queryProductDetails(final String[] ids) {
		Log.d("mcn", "queryProductDetails called with val: " + ids.toString());
		_billingService.queryProductDetails(ids);
	}

	public void purchaseItem(final String data) {
		Log.d("mcn", "purchase item called with val: " + data);
		_billingService.purchaseProduct(data);
	}
	
	public void processPendingPurchases() {
		Log.d("mcn", "processPendingPurchases called");
		_billingService.processPendingPurchases();
	}
	
	public void finalizeTransaction(final String token) {
		Log.d("mcn", "finalize transaction: " + token);
		_billingService.finalizePurchase(token);
	}

	// Game service methods ///////////////////////////////////////////////////

	public void gameServiceAuthenticate() {
		if (_gamesService != null) _gamesService.authenticate();
	}

	public void gameServiceLogin() {
		if (_gamesService != null)  _gamesService.login();
	}

	public void gameServiceDisconnect() {
		if (_gamesService != null)  _gamesService.disconnect();
	}

	public void reportAchievement(final String achievementId, final float percentComplete) {
		if (_gamesService != null) _gamesService.reportAchievement(achievementId, percentComplete);
	}

	public void reportAchievementsComplete(final String[] achievementIds, final String[] achievementNames, final int[] achievementLevels) {
		if (_gamesService != null) _gamesService.reportAchievementsComplete(achievementIds, achievementNames, achievementLevels);
	}

	public void showAchievements() {
		if (_gamesService != null)  _gamesService.showAchievements(this);
	}

	public void retrieveFriends() {
		if (_gamesService != null) _gamesService.retrieveFriends();
	}
	
	public boolean gameServiceConnected() {
		return _gamesService != null ? _gamesService.isConnected() : false;
	}

	public void acquireWakeLock() {
		if(!_wakeLock.isHeld())	_wakeLock.acquire();
	}

	public void releaseWakeLock() {
		if(_wakeLock.isHeld())  _wakeLock.release();
	}

	@Override
	protected void onNewIntent(final Intent i) {
		super.onNewIntent(i);
		// setIntent makes later getIntent calls return this newest intent instead of the one the
		// activity was created with.
		this.setIntent(i);
	}

	public int createInternalLoader(final String file,
			final byte[] AesKey,
			final String[] KeyNames,
			final String[] Signatures,
			final float progress_range_start,
			final String omCommService,
			final String deviceId,
			final boolean useCheat, 
			final boolean isSandBox) {
		// Returns the int handle that destroyInternalLoader and getInternalLoaderBytes take back.
		return Loader.createInternalLoader(file, AesKey, KeyNames,
				Signatures, progress_range_start, omCommService, deviceId, useCheat, isSandBox);
	}

	public void setLoaderThreadCounts(final int numLoaderThreads, final int numIoThreads) {
		Loader.setThreadCounts(numLoaderThreads, numIoThreads);
	}

	public boolean destroyInternalLoader(final int loader) {
		return Loader.destroyInternalLoader(loader);
	}

	public byte[] getInternalLoaderBytes(final int loader) {
		return Loader.getLoaderBytes(loader);
	}
	
	public void registerPushToken() {}

	public String getLocalNotifications() {
		// Returns the stored JSON object of scheduled notifications as a string, or an empty
		// object when none was ever stored.
		return pendingMessages.getString(kPendingIntentCodeKey, "{}");
	}
	
	public void setNotificationOn(boolean on_or_off) {
		SharedPreferences.Editor editor = pendingMessages.edit();
		editor.putBoolean(kNotificationsEnabledKey, on_or_off);
		// commit writes before returning, so an alarm that fires right afterwards reads the new
		// flag.
		editor.commit();
	}

	public int registerTimedNotification(final long timeInSeconds, final String id, final String notifInfo,
			final String shortLocalizedNotificationString, final String localizedDescription, final String userData, int actionType, String titleInfo) {
		
		final AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// These extras travel with the alarm; CreateMessage reads id, msg and desc from them.
		final Intent alarmIntent = new Intent(this, CreateMessage.class);
		alarmIntent.putExtra("id", id);
		alarmIntent.putExtra("msg", notifInfo);
		alarmIntent.putExtra("msgSml", shortLocalizedNotificationString);
		alarmIntent.putExtra("desc", localizedDescription);
		alarmIntent.putExtra("type", actionType);
		alarmIntent.putExtra("userData", userData);
		alarmIntent.putExtra("title", titleInfo);

		// The code is the stored last one plus one: with 5 stored, this alarm uses 6, which is
		// then saved and returned. The first call ever uses 1.
		int intentCode = pendingMessages.getInt(kLastIntentCodeKey, 0);
		intentCode++;
		
		// Distinct request codes keep the PendingIntents for the same CreateMessage target apart.
		// With a shared code and flags 0, getBroadcast would return the existing one, still
		// holding its old extras.
		final PendingIntent intent = PendingIntent.getBroadcast(this, intentCode, alarmIntent, 0);
		// timeInSeconds is a wall-clock Unix time in seconds, converted to milliseconds;
		// RTC_WAKEUP wakes the device to deliver it.
		mgr.set(AlarmManager.RTC_WAKEUP, timeInSeconds * 1000, intent);

		// Get the current notifications:
		final String notifications = pendingMessages.getString(kPendingIntentCodeKey, "{}");
		JSONObject json = null;
		// The stored entry mirrors the alarm extras plus its request code, which the remove
		// methods need to rebuild a matching PendingIntent.
		final Map<String, Object> newMsg = new HashMap<String, Object>();
		newMsg.put("id", id);
		newMsg.put("msg", notifInfo);
		newMsg.put("msgSml", shortLocalizedNotificationString);
		newMsg.put("desc", localizedDescription);
		newMsg.put("code", intentCode);
		newMsg.put("type", actionType);
		newMsg.put("userData", userData);
		newMsg.put("title", titleInfo);
		
		
		final JSONObject newMsgJson = new JSONObject(newMsg);

		try {
			json = new JSONObject(notifications);
			// The entry for an id that is registered again is replaced, along with its stored
			// code, and the alarm set under the earlier code is cancelled.
			if (json.has(id)) removeTimedNotification(id);
			json.put(id, newMsgJson); // Overwrite the notification.
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final SharedPreferences.Editor editor = pendingMessages.edit();
		editor.putInt(kLastIntentCodeKey, intentCode);
		editor.putString(kPendingIntentCodeKey, json.toString());
		editor.commit();
		Log.i("mcn-Notif", "registering notification at: " + timeInSeconds + " id = " + id);
		// The caller gets the request code under which this alarm was set.
		return intentCode;
	}

	public void goToHome() {
		final Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Opens the home screen over the app without finishing the activity.
		startActivity(startMain);
	}

	public void removeTimedNotification(final String notifId) {
		Log.i("mcn-Notif", "removing id = " + notifId);
		// When notifId is not stored, getJSONObject throws, the exception is printed, and neither
		// the alarms nor the stored list change.
		final String notifications = pendingMessages.getString(kPendingIntentCodeKey, "{}");
		JSONObject json = null;
		JSONObject notif = null;
		try {
			json = new JSONObject(notifications);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			notif = json.getJSONObject(notifId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (notif != null) {
			final Intent notifyIntent = new Intent(this, CreateMessage.class);
			int intentCode = 0;
			try {
				// The code is read first, so an entry that lacks another field is still cancelled.
				intentCode = notif.getInt("code");
				notifyIntent.putExtra("id", notifId);
				notifyIntent.putExtra("msg", notif.getString("msg"));
				notifyIntent.putExtra("msgSml", notif.getString("msgSml"));
				notifyIntent.putExtra("title", notif.getString("title"));
				notifyIntent.putExtra("desc", notif.getString("desc"));
				notifyIntent.putExtra("type", notif.getInt("type"));
				notifyIntent.putExtra("userData", notif.getString("userData"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			// Cancellation matches on the request code and the CreateMessage target. Intent
			// matching ignores extras, so a bare intent with the stored code cancels the alarm.
			final PendingIntent intent = PendingIntent.getBroadcast(this, intentCode, new Intent(this, CreateMessage.class), 0);
			final AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarms.cancel(intent);
			json.remove(notifId);

			SharedPreferences.Editor editor = pendingMessages.edit();
			editor.putString(kPendingIntentCodeKey, json.toString());
			editor.commit();
		}
	}

	public void removeAllTimedNotifications() {
		// Cancels the alarm of every stored entry under its stored code, then replaces the whole
		// list with an empty object.
		final String notifications = pendingMessages.getString(kPendingIntentCodeKey, "{}");
		JSONObject json = null;
		JSONObject notif = null;
		try {
			json = new JSONObject(notifications);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final Iterator<String> i = json.keys();
		while (i.hasNext()) {
			final String id = i.next();
			if (id == null) break;
			notif = json.optJSONObject(id);
			if (notif != null) {
				final Intent notifyIntent = new Intent(this, CreateMessage.class);
				int intentCode = 0;
				try {
					intentCode = notif.getInt("code");
					notifyIntent.putExtra("id", id);
					notifyIntent.putExtra("msg", notif.getString("msg"));
					notifyIntent.putExtra("msgSml", notif.getString("msgSml"));
					notifyIntent.putExtra("desc", notif.getString("desc"));
					notifyIntent.putExtra("type", notif.getInt("type"));
					notifyIntent.putExtra("userData", notif.getString("userData"));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				final PendingIntent intent = PendingIntent.getBroadcast(this, intentCode, new Intent(this, CreateMessage.class), 0);
				final AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				alarms.cancel(intent);
			}
		}
		final SharedPreferences.Editor editor = pendingMessages.edit();
		// The list is emptied, but kLastIntentCodeKey is kept, so later registrations go on from
		// the last code used.
		editor.putString(kPendingIntentCodeKey, "{}");
		editor.commit();
	}

	/**
	 * With no connectivity manager, no active network, or a network that is not connected, the
	 * result is "unknown". Wi-Fi gives "wifi". Any other connected type gives the telephony
	 * operator name, or "unknown-wwan" when that name is null.
	 */
	public String getConnectionName() {
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (null != connManager) {
			NetworkInfo info = connManager.getActiveNetworkInfo();
			if (null != info) {
				if (!info.isConnected()) {
					return "unknown";
				}

				if (info.getType() == ConnectivityManager.TYPE_WIFI) {
					return "wifi";
				}

				TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				if (null != telManager) {

					String name = telManager.getNetworkOperatorName();
					if (name != null)
						return name;
				}
				return "unknown-wwan";
			}

		}
		return "unknown";
	}

	public String getGREESharedID() {
		// The key comes from UserKeyGenerator, with this activity as its context.
		return UserKeyGenerator.generateUserKey(this);
	}
	
	public String analyticsId() {
		// Returns the same ANDROID_ID value as androidId.
		return androidId();
	}

	public String androidId() {
		return Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID); 
	}

	public void copyToClipboard(String strToCopy) {
		String label = "Guardians of Haven";
		ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
		// The text is put on the clipboard as a plain-text clip under a fixed label.
		ClipData clip = ClipData.newPlainText(label, strToCopy);
		clipboard.setPrimaryClip(clip);
	}

	public boolean notificationsEnabled() {
		return ao.a(this.getApplicationContext()).a();
	}

}
