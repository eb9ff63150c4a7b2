/*
 * Stand-in for the advertising id service (an ad service): an id made once for this install and
 * kept in its preferences, and whether the user limits ad tracking (not by default).
 */
package com.google.android.gms.a.a;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class a_2 {

	/** The user's "limit ad tracking" setting. */
	public static boolean limitAdTracking = false;

	public static class a_3 {
		private final String _id;
		private final boolean _limited;

		a_3(String id, boolean limited) {
			_id = id;
			_limited = limited;
		}

		public String a() {
			return _id;
		}

		public boolean b() {
			return _limited;
		}
	}

	public static a_3 b(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("advertising_id", Context.MODE_PRIVATE);
		String id = prefs.getString("id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("id", id).commit();
		}
		return new a_3(id, limitAdTracking);
	}
}
