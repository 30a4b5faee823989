/*
 * Starts LocalNotiService again on each broadcast this receiver gets; the action is logged but
 * never checked, so any intent sent here restarts the service.
 */
package com.ixlerel.Library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives LocalNotiService's restart alarm and starts the service again.
 */
public class RestartService extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d("RestartService", "onReceive " + intent.getAction());
		context.startService(new Intent(context, LocalNotiService.class));
	}
}
