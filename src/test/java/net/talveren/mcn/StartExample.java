/*
 * Launches the Google and Amazon game activities under Robolectric, plays the hosts' part around
 * them and prints what each step returns. Each test first launches through Hosts, then scripts()
 * calls the activity's plain getters and schedules a timed notification. Each asynchronous request
 * is followed by Hosts.await with an "object.method" name, the same form UnityPlayer's stub logs.
 * printUnity then prints every Unity message that Hosts gathered in the run, including any that
 * came from scripts().
 */
package net.talveren.mcn;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.amazon.device.messaging.ADM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Start example, run by the README's start commands and not by mvn test itself. It does the hosts'
 * part: Android's (the store installed, the activity launched, the services it asks for started)
 * and the game's (its scripts calling the activity), and prints each result and each message the
 * engine gets.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void google() throws Exception {
		// The store is installed before launch, and the Amazon example launches without it.
		Hosts.installStore();
		GameActivity_Google activity = Hosts.launch(GameActivity_Google.class).get();
		System.out.println("GameActivity_Google started, store bound: " + (((BillingServiceGoogle) activity._billingService).mService != null));
		Robolectric.buildService(MessageReceivingService.class).create();
		scripts(activity);
		activity.queryProductDetails(new String[] { "gems_small", "gems_large" });
		Hosts.await("InAppPurchaseManager.onProductInfoReceived");
		activity.registerPushToken();
		Hosts.await("AndroidNotificationBridge.onPushRegistered");
		printUnity();
	}

	@Test
	public void amazon() throws Exception {
		GameActivity_Amazon activity = Hosts.launch(GameActivity_Amazon.class).get();
		System.out.println("GameActivity_Amazon started, ADM found: " + activity._hasADM);
		scripts(activity);
		activity.registerPushToken();
		Hosts.settle(0);
		// ADM's startRegister only sends a REGISTRATION broadcast, and its receiver starts the
		// handler service with that intent. Hosts.settle runs before the started intent is looked
		// up. admHandle then takes the intent with the registration id to the handler, whose base
		// class calls onRegistered.
		Hosts.admHandle(Hosts.startedService(ADM.ACTION_REGISTRATION));
		Hosts.await("AndroidNotificationBridge.onPushRegistered");
		printUnity();
	}

	private static void scripts(GameActivity activity) {
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0c9d42b7f318");
		// This must run before registerPushToken: the Google push stub throws
		// SERVICE_NOT_AVAILABLE when no connected network is active.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		System.out.println("getConnectionName() = " + activity.getConnectionName());
		System.out.println("analyticsId() = " + activity.analyticsId());
		// The first argument is in seconds, one minute ahead; a clock of 120000 ms gives 120 + 60
		// = 180.
		System.out.println("registerTimedNotification(...) = " + activity.registerTimedNotification(System.currentTimeMillis() / 1000 + 60, "daily", "Your chest is ready", "Chest", "Come back to open it", "{}", 0, "Chest"));
		System.out.println("getLocalNotifications() = " + activity.getLocalNotifications());
	}

	private static void printUnity() {
		for (String message : Hosts.unity()) {
			System.out.println("UnitySendMessage " + message);
		}
	}
}
