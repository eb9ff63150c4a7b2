/*
 * Stand-in for the games sign-in service's client (not the service): the service's state, who is
 * signed in on this device and their friends, is kept in memory here. Who signs in is the host's
 * part: the sign-in screen's answer sets player.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class c_2 {

	/** The signed-in player's id, null when nobody is signed in. */
	public static String player = null;
	public static List<String> friends = new ArrayList<String>();

	public interface b_2 {
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface c_3 {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class a_2 {
		private b_2 _callbacks;
		private c_3 _failureListener;

		public a_2(Context context) {
		}

		public a_2 a(b_2 callbacks) {
			_callbacks = callbacks;
			return this;
		}

		public a_2 a(c_3 listener) {
			_failureListener = listener;
			return this;
		}

		/** Takes an API or a scope: this service has only the games one. */
		public a_2 a(Object api) {
			return this;
		}

		public c_2 b() {
			return new c_2(_callbacks, _failureListener);
		}
	}

	private final b_2 _callbacks;
	private final c_3 _failureListener;
	private final Handler _handler = new Handler(Looper.getMainLooper());
	private boolean _connected;
	private boolean _connecting;

	c_2(b_2 callbacks, c_3 failureListener) {
		_callbacks = callbacks;
		_failureListener = failureListener;
	}

	/** Connects; the answer comes back on the main thread. */
	public void e() {
		_connecting = true;
		_handler.post(new Runnable() {
			public void run() {
				_connecting = false;
				_connected = player != null;
				if (_connected) {
					_callbacks.onConnected(null);
				} else {
					_failureListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
				}
			}
		});
	}

	public void g() {
		_connected = false;
	}

	public boolean i() {
		return _connected;
	}

	public boolean j() {
		return _connecting;
	}
}
