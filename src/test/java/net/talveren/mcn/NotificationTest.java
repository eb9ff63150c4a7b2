/*
 * Tests GameActivity's timed local notifications, which are set as AlarmManager alarms and stored
 * as JSON keyed by id. Push messages come through MessageReceivingService and ADMMessageHandler. A
 * fired alarm or push message posts a notification only while the activity is in the background
 * with notifications turned on. In the foreground an ADM message goes to the engine instead.
 * Notifications stack into one with id 1302, and missed message lines are saved in
 * MessageReceivingService.savedValues until the game resumes.
 */
package net.talveren.mcn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.amazon.device.messaging.ADM;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * The PendingIntent request code of each scheduled alarm.
	 */
	private static List<Integer> alarmCodes() {
		List<Integer> codes = new ArrayList<Integer>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			codes.add(shadowOf(alarm.operation).getRequestCode());
		}
		return codes;
	}

	private static int register(GameActivity activity, String id, String msg, String desc) {
		// The first argument, 1000, is expected to become a trigger time of 1000000.
		return activity.registerTimedNotification(1000, id, msg, "short", desc, "{}", 0, "title");
	}

	@Test
	public void timedNotificationsAreScheduledStoredAndRemoved() throws Exception {
		GameActivity activity = Hosts.launch(GameActivity_Google.class).get();

		int daily = register(activity, "daily", "Chest ready", "Open it");
		int weekly = register(activity, "weekly", "Raid", "Join it");
		// Each registration takes the next request code, used both for its alarm and as the stored
		// code.
		assertEquals(daily + 1, weekly);
		assertEquals(Arrays.asList(daily, weekly), alarmCodes());
		assertEquals(1000000, alarms().getScheduledAlarms().get(0).triggerAtTime);
		JSONObject stored = new JSONObject(activity.getLocalNotifications());
		assertEquals(weekly, stored.getJSONObject("weekly").getInt("code"));

		// Registering an id that already exists replaces its entry instead of adding one.
		register(activity, "daily", "Chest full", "Open it now");
		stored = new JSONObject(activity.getLocalNotifications());
		assertEquals(2, stored.length());
		assertEquals("Chest full", stored.getJSONObject("daily").getString("msg"));

		// Removing an unknown id changes nothing.
		activity.removeTimedNotification("no_such");
		assertEquals(stored.toString(), activity.getLocalNotifications());
		activity.removeTimedNotification("weekly");
		assertFalse(alarmCodes().contains(weekly));
		assertFalse(new JSONObject(activity.getLocalNotifications()).has("weekly"));

		register(activity, "monthly", "Gift", "Take it");
		// Removing all empties both the stored JSON and the alarms.
		activity.removeAllTimedNotifications();
		assertEquals("{}", activity.getLocalNotifications());
		assertTrue(alarmCodes().isEmpty());
	}

	@Test
	public void firedAlarmNotifiesOnlyInBackgroundWithNotificationsOnAndStacks() throws Exception {
		ActivityController<GameActivity_Google> controller = Hosts.launch(GameActivity_Google.class);
		GameActivity activity = controller.get();
		register(activity, "daily", "Chest ready", "Open it");
		register(activity, "gold", "Gold ready", "Collect it");
		PendingIntent chest = alarms().getScheduledAlarms().get(0).operation;
		PendingIntent gold = alarms().getScheduledAlarms().get(1).operation;

		// In the foreground a fired alarm posts nothing.
		chest.send();
		Hosts.settle(0);
		assertTrue(notifications().getAllNotifications().isEmpty());

		controller.pause().stop();
		activity.setNotificationOn(false);
		// The static is cleared to match a process with no activity; with notifications off, the
		// alarm must post nothing even then.
		SharedPreferences kept = GameActivity.pendingMessages;
		GameActivity.pendingMessages = null; // as in a process started for the alarm alone
		chest.send();
		Hosts.settle(0);
		assertTrue(notifications().getAllNotifications().isEmpty());

		GameActivity.pendingMessages = kept;
		// In the background with notifications on, the alarm posts notification 1302 with its
		// message as the title and its description as the text.
		activity.setNotificationOn(true);
		chest.send();
		Hosts.settle(0);
		Notification posted = notifications().getNotification(1302);
		assertEquals("Chest ready", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Open it", posted.extras.getString(Notification.EXTRA_TEXT));

		// The second alarm joins the same notification, and its line is listed first.
		gold.send();
		Hosts.settle(0);
		assertEquals(1, notifications().size());
		CharSequence[] lines = notifications().getNotification(1302).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
		assertEquals("[Collect it, Open it]", Arrays.toString(lines));

		// Resuming clears the saved pending messages.
		controller.resume();
		assertNull(MessageReceivingService.savedValues.getString("pending_messages", null));

		// notificationsEnabled follows the system setting, not only setNotificationOn.
		notifications().setNotificationsEnabled(false);
		assertFalse(activity.notificationsEnabled());
	}

	@Test
	public void playPushRegistersOnceTheNetworkIsBack() throws Exception {
		GameActivity activity = Hosts.launch(GameActivity_Google.class).get();
		// The service is created before registering, and there is no network, so the first attempt
		// fails.
		Robolectric.buildService(MessageReceivingService.class).create();
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);

		activity.registerPushToken();
		// Waits for the "error for register" log under tag mcn, then checks that the engine got
		// nothing.
		Hosts.until(() -> ShadowLog.getLogsForTag("mcn").stream().anyMatch(log -> log.msg.startsWith("error for register")));
		assertTrue(Hosts.unity().isEmpty());

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Advancing the main looper by a second lets a retry run now that a connected network is
		// set.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The token after ": " must not be empty.
		assertFalse(Hosts.await("AndroidNotificationBridge.onPushRegistered: ").split(": ", 2)[1].isEmpty());
	}

	@Test
	public void amazonPushRegistersThroughAdm() throws Exception {
		GameActivity activity = Hosts.launch(GameActivity_Amazon.class).get();

		activity.registerPushToken();
		Hosts.settle(0);
		// The registration intent started for ADM is handed to ADMMessageHandler, as Android would
		// do.
		Hosts.admHandle(Hosts.startedService(ADM.ACTION_REGISTRATION));

		assertTrue(Hosts.await("AndroidNotificationBridge.onPushRegistered: ").contains("amzn1.adm-registration."));
	}

	@Test
	public void admMessageGoesToTheGameInForegroundAndToANotificationInBackground() throws Exception {
		ActivityController<GameActivity_Amazon> controller = Hosts.launch(GameActivity_Amazon.class);
		Intent message = new Intent(ADM.ACTION_RECEIVE).putExtra("title", "Raid").putExtra("message", "Your base is under attack");

		Hosts.admHandle(message);
		JSONObject received = new JSONObject(Hosts.await("AndroidNotificationBridge.onMessageReceived: ").split(": ", 2)[1]);
		assertEquals("Your base is under attack", received.getString("message"));
		// In the foreground the message also starts GameActivity_Amazon with the title extra.
		Intent brought = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(GameActivity_Amazon.class.getName(), brought.getComponent().getClassName());
		assertEquals("Raid", brought.getStringExtra("title"));

		controller.pause().stop();
		controller.get().setNotificationOn(false);
		SharedPreferences kept = GameActivity.pendingMessages;
		// With no activity state and notifications off, nothing may be posted or saved.
		GameActivity.pendingMessages = null; // as in a process started for the message alone
		Hosts.admHandle(message);
		Hosts.settle(300);
		assertEquals(0, notifications().size());
		// No missed line is saved while notifications are off.
		assertNull(MessageReceivingService.savedValues.getString("MessageLine0", null));

		GameActivity.pendingMessages = kept;
		controller.get().setNotificationOn(true);
		Hosts.admHandle(message);
		// With notifications on, one notification is posted and both extras are saved as
		// "key=value" lines, with their order left unchecked.
		Hosts.until(() -> notifications().size() == 1);
		Notification posted = notifications().getNotification(1302);
		assertEquals("Raid", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Your base is under attack", posted.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(2, MessageReceivingService.savedValues.getInt(MessageReceivingService.kLinesOfMissedMessagesKey, 0));
		List<String> lines = Arrays.asList(MessageReceivingService.savedValues.getString("MessageLine0", null), MessageReceivingService.savedValues.getString("MessageLine1", null));
		assertTrue(lines.containsAll(Arrays.asList("title=Raid", "message=Your base is under attack")));
	}
}
