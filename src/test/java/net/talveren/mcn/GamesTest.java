/*
 * Tests GameActivity's game-service sign-in, achievements and friends against the c_2 and b_2
 * classes, whose static fields the tests set and read. Results reach the engine as
 * MessageBridge.onReceive messages, each holding an event name and data. Those statics outlive
 * each test, so start clears them before every launch.
 */
package net.talveren.mcn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.android.gms.common.api.c_2;
import com.google.android.gms.games.b_2;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GamesTest {

	private GameActivity activity;
	private ShadowActivity shadow;

	@Before
	public void start() {
		// The statics are shared across tests, so they are cleared before launching, not after.
		c_2.player = null;
		c_2.friends.clear();
		b_2.steps.clear();
		b_2.unlocked.clear();
		activity = Hosts.launch(GameActivity_Google.class).get();
		shadow = shadowOf(activity);
	}

	/** The player is signed in on this device already, and the game authenticates. */
	private void signIn(String player) throws Exception {
		// The player is set first so authentication connects; settle lets the connection finish.
		c_2.player = player;
		activity.gameServiceAuthenticate();
		Hosts.settle(0);
	}

	/**
	 * Parses the JSON after the first ": " of a message.
	 */
	private static JSONObject event(String message) throws Exception {
		return new JSONObject(message.substring(message.indexOf(": ") + 2));
	}

	@Test
	public void signInWaitsForLoginThenConnectsThroughTheSignInScreen() throws Exception {
		// With no player and no login request, authenticating opens no sign-in screen.
		activity.gameServiceAuthenticate();
		Hosts.settle(0);
		assertNull(shadow.getNextStartedActivityForResult());

		// gameServiceLogin opens the sign-in screen with request code 10002.
		activity.gameServiceLogin();
		Hosts.settle(0);
		ShadowActivity.IntentForResult screen = shadow.getNextStartedActivityForResult();
		assertEquals(10002, screen.requestCode);

		// The player is set before the result arrives, so the connect event carries player-7.
		c_2.player = "player-7";
		shadow.receiveResult(screen.intent, Activity.RESULT_OK, null);
		Hosts.settle(0);
		JSONObject connect = event(Hosts.await("MessageBridge.onReceive: "));
		assertEquals("kGameServiceConnect", connect.getString("event"));
		assertEquals("player-7", connect.getJSONObject("data").getString("id"));
		assertTrue(activity.gameServiceConnected());

		// Once connected, authenticating again reports kGameServiceConnect at once, with no
		// settle.
		ShadowLog.clear();
		activity.gameServiceAuthenticate();
		assertEquals("kGameServiceConnect", event(Hosts.await("MessageBridge.onReceive: ")).getString("event"));
	}

	@Test
	public void cancelledSignInFailsAndASecondFailureOpensNoSecondScreen() throws Exception {
		// A login followed by an authenticate opens one sign-in screen.
		activity.gameServiceLogin();
		activity.gameServiceAuthenticate();
		Hosts.settle(0);
		ShadowActivity.IntentForResult screen = shadow.getNextStartedActivityForResult();

		// A second authenticate while that screen is open must not start another.
		activity.gameServiceAuthenticate();
		Hosts.settle(0);
		assertNull(shadow.getNextStartedActivityForResult());

		// Cancelling the screen reports kGameServiceConnectFail and leaves the service
		// disconnected.
		shadow.receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
		assertEquals("kGameServiceConnectFail", event(Hosts.await("MessageBridge.onReceive: ")).getString("event"));
		assertFalse(activity.gameServiceConnected());
	}

	@Test
	public void disconnectAndAchievementsScreenSignOut() throws Exception {
		signIn("player-8");
		// Disconnecting also clears c_2.player.
		activity.gameServiceDisconnect();
		assertFalse(activity.gameServiceConnected());
		assertNull(c_2.player);

		signIn("player-8");
		activity.showAchievements();
		ShadowActivity.IntentForResult screen = shadow.getNextStartedActivityForResult();
		// Clearing the player and returning result 10001 from the achievements screen makes the
		// activity report kGameServiceSignedOut.
		c_2.player = null;
		shadow.receiveResult(screen.intent, 10001, null);
		assertEquals("kGameServiceSignedOut", event(Hosts.await("MessageBridge.onReceive: ")).getString("event"));
		assertFalse(activity.gameServiceConnected());
	}

	@Test
	public void achievementsAreReportedAndShownOnlyWhenConnected() throws Exception {
		// Before sign-in nothing is recorded and no screen starts.
		activity.reportAchievement("first_win", 3f);
		activity.reportAchievementsComplete(new String[] { "tutorial" }, null, null);
		activity.showAchievements();
		assertTrue(b_2.steps.isEmpty() && b_2.unlocked.isEmpty());
		assertNull(shadow.getNextStartedActivityForResult());

		signIn("player-9");
		// 3.7 is expected to be stored as 3 steps, while 0.5 records nothing for collector, so
		// progress is cut to whole steps and zero is skipped.
		activity.reportAchievement("first_win", 3.7f);
		activity.reportAchievement("collector", 0.5f);
		assertFalse(b_2.steps.containsKey("collector"));
		// The parallel arrays pair collector with 5 steps, which the stored steps must show.
		activity.reportAchievementsComplete(new String[] { "tutorial", "chapter_1" }, new String[] { "collector" }, new int[] { 5 });
		assertEquals(Integer.valueOf(3), b_2.steps.get("first_win"));
		assertEquals(Integer.valueOf(5), b_2.steps.get("collector"));
		assertTrue(b_2.unlocked.containsAll(Arrays.asList("tutorial", "chapter_1")));

		activity.showAchievements();
		// The achievements screen opens with request code 100.
		assertEquals(100, shadow.getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void friendsAreSentWhenConnected() throws Exception {
		// Not connected, so no friends message is sent.
		activity.retrieveFriends();
		assertTrue(Hosts.unity().isEmpty());

		// Friends are added before sign-in; the result must list them in the same order.
		c_2.friends.addAll(Arrays.asList("friend-1", "friend-2"));
		signIn("player-10");
		ShadowLog.clear();
		activity.retrieveFriends();
		JSONObject result = event(Hosts.await("MessageBridge.onReceive: "));
		assertEquals("kGameServiceFriendsResult", result.getString("event"));
		assertEquals("[\"friend-1\",\"friend-2\"]", result.getJSONObject("data").getJSONArray("friends").toString());
	}
}
