/*
 * Checks what launching each store flavour sets up before any script runs. For Google, after the
 * store is installed: a bound billing service, the Google games service, the message service
 * started, a UnityPlayer as the first content view, a wake lock and the shared activity. For
 * Amazon, launched with no store: ADM found, no billing service, and both its handler and the
 * message service started.
 */
package net.talveren.mcn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void googleStartBindsStoreAndStartsServices() throws Exception {
		Hosts.installStore();
		GameActivity_Google activity = Hosts.launch(GameActivity_Google.class).get();

		BillingServiceGoogle billing = (BillingServiceGoogle) activity._billingService;
		assertNotNull(billing.mService);
		assertTrue(activity._gamesService instanceof net.talveren.mcn.google.GameServiceGoogle);
		assertTrue(Hosts.startedServices().contains(MessageReceivingService.class.getName()));
		assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof UnityPlayer);
		// This shows only that some wake lock was made during the test, not that it is still held.
		assertNotNull(ShadowPowerManager.getLatestWakeLock());
		// sharedActivity is static, so it holds the activity launched last.
		assertEquals(activity, GameActivity.sharedActivity);
	}

	@Test
	public void amazonStartFindsAdmAndStartsItsHandler() throws Exception {
		GameActivity_Amazon activity = Hosts.launch(GameActivity_Amazon.class).get();

		assertTrue(activity._hasADM);
		// No store was installed for this launch, so this flavour is expected to leave billing
		// unset.
		assertEquals(null, activity._billingService);
		List<String> services = Hosts.startedServices();
		assertTrue(services.contains(ADMMessageHandler.class.getName()));
		assertTrue(services.contains(MessageReceivingService.class.getName()));
	}
}
