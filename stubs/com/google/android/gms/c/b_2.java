/*
 * Stand-in for the push registration service (GCM, a server): gives this app a registration id
 * for a sender, and fails as the service does when the device has no connected network.
 */
package com.google.android.gms.c;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.util.UUID;

public class b_2 {

	private final Context _context;

	private b_2(Context context) {
		_context = context;
	}

	public static b_2 a(Context context) {
		return new b_2(context);
	}

	/** Registers this app for the sender and gives its registration id. */
	public String a(String senderId) throws IOException {
		ConnectivityManager cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			throw new IOException("SERVICE_NOT_AVAILABLE");
		}
		return UUID.nameUUIDFromBytes((_context.getPackageName() + "/" + senderId).getBytes()).toString();
	}
}
