/*
 * Stand-in for the Unity engine's player view (com.unity3d.player.UnityPlayer). The engine is not
 * on this machine: this view takes the input events that the activity passes on, keeps the screen
 * on when asked, and logs and keeps every message sent to the game's objects, so that a run or a
 * test can read what the game was told.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout {

	/** The activity that hosts the game; set by UnityPlayerActivity.onCreate. */
	public static Activity currentActivity;

	/** Every message sent to the game, in order, each as {object, method, message}. */
	public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

	/** The input events the game received, in order. */
	public final List<InputEvent> events = Collections.synchronizedList(new ArrayList<InputEvent>());

	public UnityPlayer(Context context) {
		super(context);
	}

	public static void UnitySendMessage(String object, String method, String message) {
		// No game object receives it, unlike Unity, which calls the named method.
		Log.i("Unity", object + "." + method + "(" + message + ")");
		messages.add(new String[] { object, method, message });
	}

	public boolean injectEvent(InputEvent event) {
		events.add(event);
		return true;
	}

	/** Not public in the engine either: the host activity reaches it by reflection. */
	void setWakeLock(boolean on) {
		setKeepScreenOn(on);
	}
}
