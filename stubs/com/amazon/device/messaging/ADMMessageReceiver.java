/*
 * Stand-in for Amazon Device Messaging's receiver: starts the app's handler service with the
 * intent it got.
 */
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver {

	private final Class<?> _handler;

	public ADMMessageReceiver(Class<?> handler) {
		_handler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(intent).setClass(context, _handler));
	}
}
