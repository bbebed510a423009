/*
 * No engine runs and messages reach no object; construction just sets currentActivity.
 */
package com.unity3d.player;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the Unity engine's player, which is not rebuilt here: a plain view that stands for
 * the game, and a log (tag "Unity") of the messages the app sends to the game's objects.
 */
public class UnityPlayer extends TextView {
	public static Activity currentActivity;

	public UnityPlayer(Activity activity) {
		super(activity);
		currentActivity = activity;
		setText("Unity game");
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.BLACK);
		setTextColor(Color.WHITE);
	}

	public static void UnitySendMessage(String object, String method, String message) {
		Log.i("Unity", object + "." + method + "(" + message + ")");
	}
}
