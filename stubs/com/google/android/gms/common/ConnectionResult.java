/*
 * Stand-in for the games sign-in service's connection result: why a connect failed, and whether
 * a sign-in screen can resolve it.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ConnectionResult {

	public static final int SIGN_IN_REQUIRED = 4;
	public static final String ACTION_SIGN_IN = "com.google.android.gms.SIGN_IN";

	private final int _statusCode;

	public ConnectionResult(int statusCode) {
		_statusCode = statusCode;
	}

	/** Whether a sign-in screen can resolve the failure. */
	public boolean a() {
		return _statusCode == SIGN_IN_REQUIRED;
	}

	/** Starts the sign-in screen for result. */
	public void a(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		if (!a()) {
			throw new IntentSender.SendIntentException("no resolution for " + _statusCode);
		}
		activity.startActivityForResult(new Intent(ACTION_SIGN_IN), requestCode);
	}

	@Override
	public String toString() {
		return "ConnectionResult{statusCode=" + _statusCode + "}";
	}
}
