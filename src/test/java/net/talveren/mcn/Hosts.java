package net.talveren.mcn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.a.a.a.BillingStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The hosts' part under Robolectric: the store installed, the activity launched as Android does,
 * and the messages the engine gets read back.
 */
final class Hosts {

	static BillingStore installStore() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		BillingStore store = new BillingStore(app);
		store.addProduct("gems_small", 1990000, "USD");
		store.addProduct("gems_large", 9990000, "USD");
		store.addProduct("starter_pack", 4490000, "EUR");
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "BillingStore"), store);
		return store;
	}

	static <T extends Activity> ActivityController<T> launch(Class<T> activityClass) {
		GameActivity.stackNotifications = true;
		return Robolectric.buildActivity(activityClass).setup();
	}

	/** The class of each service started so far. */
	static List<String> startedServices() {
		List<String> services = new ArrayList<String>();
		Intent service;
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (service.getComponent() != null) services.add(service.getComponent().getClassName());
		}
		return services;
	}

	/** Each message the engine got, as "object.method: message". */
	static List<String> unity() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		return messages;
	}

	/** The newest message starting with prefix, waiting up to 5 s for background work to send it. */
	static String await(final String prefix) throws Exception {
		until(() -> newest(prefix) != null);
		return newest(prefix);
	}

	private static String newest(String prefix) {
		List<String> messages = unity();
		for (int i = messages.size() - 1; i >= 0; i--) {
			if (messages.get(i).startsWith(prefix)) return messages.get(i);
		}
		return null;
	}

	/** Waits up to 5 s for background work to make done true. */
	static void until(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500 && !done.call(); i++) settle(10);
		if (!done.call()) throw new AssertionError("timed out; the engine got " + unity());
	}

	/** The next service started with this action. */
	static Intent startedService(String action) {
		Intent service;
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (action.equals(service.getAction())) return service;
		}
		return null;
	}

	/** Android's part for a service start: runs ADMMessageHandler with the intent. */
	static void admHandle(Intent intent) {
		Robolectric.buildService(ADMMessageHandler.class, intent).create().startCommand(0, 1);
	}

	/** Lets background work run for ms, then runs what it posted to the main thread. */
	static void settle(long ms) throws InterruptedException {
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
