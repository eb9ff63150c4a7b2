/*
 * Stand-in for Amazon Device Messaging's handler service: a registration intent goes to
 * onRegistered (or onRegistrationError), a message intent to onMessage; any other is ignored.
 */
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {

	public ADMMessageHandlerBase(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		if (ADM.ACTION_REGISTRATION.equals(intent.getAction())) {
			String id = intent.getStringExtra(ADM.EXTRA_REGISTRATION_ID);
			if (id != null) {
				onRegistered(id);
			} else {
				onRegistrationError(intent.getStringExtra(ADM.EXTRA_ERROR));
			}
		} else if (ADM.ACTION_RECEIVE.equals(intent.getAction())) {
			onMessage(intent);
		}
	}

	protected abstract void onMessage(Intent intent);

	protected abstract void onRegistered(String registrationId);

	protected abstract void onUnregistered(String registrationId);

	protected abstract void onRegistrationError(String error);
}
