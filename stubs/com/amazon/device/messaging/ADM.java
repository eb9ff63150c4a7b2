/*
 * Stand-in for Amazon Device Messaging (a push service): registering gives this app a new
 * registration id, handed to it by a REGISTRATION broadcast as the service does.
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class ADM {

	public static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
	public static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_ERROR = "error";

	private final Context _context;

	public ADM(Context context) {
		_context = context;
	}

	public void startRegister() {
		Intent registration = new Intent(ACTION_REGISTRATION);
		registration.setPackage(_context.getPackageName());
		registration.putExtra(EXTRA_REGISTRATION_ID, "amzn1.adm-registration." + UUID.randomUUID());
		_context.sendBroadcast(registration);
	}
}
