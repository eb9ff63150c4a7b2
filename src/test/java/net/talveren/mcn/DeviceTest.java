/*
 * Checks GameActivity's device helpers under Robolectric: the connection name, the shared and
 * analytics ids, clipboard, home, wake lock, main-thread posting, action bar and new intents. It
 * also checks how pause and resume set the static inBackground flag and clear saved pending
 * messages. System services and settings are prepared through Robolectric shadows before each
 * call.
 */
package net.talveren.mcn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.a.a.a_2;
import com.google.android.gms.common.api.c_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

	/**
	 * Builds a NetworkInfo of the given type and state, marked available, with subtype 0 and no
	 * detailed state.
	 */
	private static NetworkInfo network(int type, NetworkInfo.State state) {
		return ShadowNetworkInfo.newInstance(null, type, 0, true, state);
	}

	@Test
	public void connectionNameFollowsTheActiveNetwork() {
		GameActivity activity = Hosts.launch(GameActivity_Google.class).get();
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Talk Mobile");

		// A connected Wi-Fi network gives "wifi", a connected mobile network gives the operator
		// name set above, and a disconnected or absent network gives "unknown".
		shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED));
		assertEquals("wifi", activity.getConnectionName());
		shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED));
		assertEquals("Talk Mobile", activity.getConnectionName());
		shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED));
		assertEquals("unknown", activity.getConnectionName());
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals("unknown", activity.getConnectionName());
	}

	@Test
	public void sharedIdIsKeptAndAnalyticsIdFallsBackToAndroidId() throws Exception {
		// ANDROID_ID is set before launch so getGREESharedID can return it.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "android-42");
		GameActivity activity = Hosts.launch(GameActivity_Google.class).get();
		assertEquals("android-42", activity.getGREESharedID());

		// With the "mcn" preferences cleared and external storage mounted, a new id is made that
		// differs from ANDROID_ID and repeats on the next call.
		activity.getSharedPreferences("mcn", Context.MODE_PRIVATE).edit().clear().commit();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String key = activity.getGREESharedID();
		assertNotEquals("android-42", key);
		assertEquals(key, activity.getGREESharedID());
		// Clearing the preferences again still gives the same id, so getGREESharedID must find it
		// somewhere other than the "mcn" preferences.
		activity.getSharedPreferences("mcn", Context.MODE_PRIVATE).edit().clear().commit();
		assertEquals(key, activity.getGREESharedID());

		// While a_2.limitAdTracking is false, analyticsId must differ from ANDROID_ID and stay the
		// same across calls.
		String advertisingId = activity.analyticsId();
		assertNotEquals("android-42", advertisingId);
		assertEquals(advertisingId, activity.analyticsId());
		// With the flag set, analyticsId falls back to ANDROID_ID; the finally block resets the
		// static flag so later tests see false.
		a_2.limitAdTracking = true;
		try {
			assertEquals("android-42", activity.analyticsId());
		} finally {
			a_2.limitAdTracking = false;
		}
		// GameActivity_Amazon returns ANDROID_ID even with the flag reset.
		assertEquals("android-42", Hosts.launch(GameActivity_Amazon.class).get().analyticsId());
	}

	@Test
	public void utilitiesDoWhatTheyName() throws Exception {
		GameActivity activity = Hosts.launch(GameActivity_Google.class).get();

		activity.copyToClipboard("invite-code");
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("invite-code", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		activity.goToHome();
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

		// Acquiring twice and releasing once must leave the latest wake lock released.
		activity.acquireWakeLock();
		activity.acquireWakeLock();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		activity.releaseWakeLock();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		// runOnUIThread is called from another thread; after that thread is joined, idling the
		// main looper must run the task on the main looper's thread.
		final Thread[] ran = new Thread[1];
		Thread caller = new Thread(() -> GameActivity.runOnUIThread(() -> ran[0] = Thread.currentThread()));
		caller.start();
		caller.join();
		Hosts.settle(0);
		assertSame(Looper.getMainLooper().getThread(), ran[0]);

		// UnityPlayerActivity leaves the action bar showing, so hiding it can be observed here.
		activity.disableActionBar();
		assertFalse(activity.getActionBar().isShowing());

		Intent next = new Intent("next");
		// onNewIntent must replace the intent the activity returns.
		activity.onNewIntent(next);
		assertSame(next, activity.getIntent());
	}

	@Test
	public void lifecycleTracksBackgroundClearsStackAndStopsGames() throws Exception {
		ActivityController<GameActivity_Google> controller = Hosts.launch(GameActivity_Google.class);
		// Pausing sets the static GameActivity.inBackground flag.
		controller.pause();
		assertTrue(GameActivity.inBackground);

		// Pending messages saved while in the background must be cleared on resume.
		MessageReceivingService.savedValues.edit().putString("pending_messages", "one,two").commit();
		controller.resume();
		assertFalse(GameActivity.inBackground);
		assertNull(MessageReceivingService.savedValues.getString("pending_messages", null));

		// With c_2.player set, authentication connects once the looper runs; stopping the activity
		// then disconnects.
		c_2.player = "player-18";
		controller.get().gameServiceAuthenticate();
		Hosts.settle(0);
		assertTrue(controller.get().gameServiceConnected());
		controller.pause().stop();
		assertTrue(GameActivity.inBackground);
		assertFalse(controller.get().gameServiceConnected());
		// Resets the static player so later tests start signed out.
		c_2.player = null;
	}
}
