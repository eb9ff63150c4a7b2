/*
 * Stand-in for the Unity engine's player (not the engine): a plain view, and UnitySendMessage,
 * which logs each message under the tag "Unity" as "object.method: message" for a run or a test
 * to read.
 */
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class UnityPlayer extends View {

	public UnityPlayer(Context context) {
		super(context);
	}

	public static void UnitySendMessage(String object, String method, String message) {
		Log.i("Unity", object + "." + method + ": " + message);
	}
}
