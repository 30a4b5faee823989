package com.ixlerel.Library;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * GCMReceiver hands GCM broadcasts here. The registration id is kept where LCAndroid reads it, and a
 * message is shown as the C2DM path shows it, unless the player turned push off with
 * LCAndroid.SetGCMNotification.
 */
public class GCMIntentService extends GCMBaseIntentService
{
	@Override
	protected void onRegistered(Context context, String registrationId)
	{
		Log.d("Developer", "GCM registered: " + registrationId);
		// GCM and C2DM write this one field, so the last registration to arrive wins.
		C2DMReceiver.registrationId = registrationId;
	}

	@Override
	protected void onUnregistered(Context context, String registrationId)
	{
		Log.d("Developer", "GCM unregistered: " + registrationId);
		C2DMReceiver.registrationId = null;
	}

	@Override
	protected void onMessage(Context context, Intent intent)
	{
		// Push is on by default: a missing isReceivePush key counts as true.
		if (!context.getSharedPreferences("pref", Context.MODE_PRIVATE).getBoolean("isReceivePush", true))
		{
			Log.d("Developer", "GCM message dropped: push is off");
			return;
		}
		Intent i = new Intent(context, C2DMManager.class);
		// Starting an activity from a context that is not an activity needs
		// FLAG_ACTIVITY_NEW_TASK.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The text arrives under msg and is passed on under body.
		i.putExtra("body", intent.getStringExtra("msg"));
		context.startActivity(i);
	}

	@Override
	protected void onError(Context context, String errorId)
	{
		Log.e("Developer", "GCM error: " + errorId);
	}
}
