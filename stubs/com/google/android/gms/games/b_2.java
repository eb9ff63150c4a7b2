/*
 * Stand-in for the games service (not the service): the signed-in player, their friends, and each
 * achievement's state, kept in memory.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.c_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class b_2 {

	public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

	/** The games API and its scope, as the client builder takes them. */
	public static final Object c = "games";
	public static final Object b = "https://www.googleapis.com/auth/games";

	public static final Map<String, Integer> steps = new HashMap<String, Integer>();
	public static final Set<String> unlocked = new HashSet<String>();

	public static final Players o = new Players();
	public static final Achievements g = new Achievements();

	public static class Players {
		/** The signed-in player's id, null when not connected. */
		public String a(c_2 client) {
			return client.i() ? c_2.player : null;
		}

		/** The signed-in player's friends' ids. */
		public List<String> b(c_2 client) {
			return new ArrayList<String>(client.i() ? c_2.friends : new ArrayList<String>());
		}
	}

	public static class Achievements {
		public void a(c_2 client, String id, int stepCount) {
			if (client.i()) steps.put(id, stepCount);
		}

		public void a(c_2 client, String id) {
			if (client.i()) unlocked.add(id);
		}

		public Intent a(c_2 client) {
			return new Intent(ACTION_SHOW_ACHIEVEMENTS);
		}
	}

	/** Signs the player out. */
	public static void b(c_2 client) {
		c_2.player = null;
		c_2.friends.clear();
	}
}
