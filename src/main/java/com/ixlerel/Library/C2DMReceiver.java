/*
 * Handles C2DM broadcasts. A REGISTRATION broadcast stores its registration_id extra in a static
 * field and prints it. A RECEIVE broadcast shows a toast of the "msg" extra with an icon, then
 * starts C2DMManager with the same text as "body" so that it posts a notification.
 */
package com.ixlerel.Library;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.R;

public class C2DMReceiver extends BroadcastReceiver {

	static String registrationId = null;

	@Override
	public void onReceive(Context context, Intent intent) {

		// The action is checked with two separate ifs, so at most one handler runs for each
		// broadcast.
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			handleRegistration(context, intent);
		}

		if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			handleMessage(context, intent);
		}
	}

	private void handleRegistration(Context context, Intent intent) {
		registrationId = intent.getStringExtra("registration_id");
		System.out.println("registration_id====>" + registrationId);
	}

	private void handleMessage(Context context, Intent intent) { 
		Toast toast = Toast.makeText(context, intent.getStringExtra("msg"),Toast.LENGTH_SHORT);

		// Rebuilds the default toast layout by taking its first child as the message TextView,
		// clearing the layout, then adding the icon before the text. This depends on the default
		// toast view being a LinearLayout.
		LinearLayout l=(LinearLayout)toast.getView();
		TextView tv = (TextView)l.getChildAt(0);
		l.removeAllViews();

		ImageView image = new ImageView(context);
		image.setImageResource(R.drawable.action_bar_icon_128);
		l.addView(image);
		l.addView(tv);
		toast.show();        			
		
		Intent i = new Intent(context, C2DMManager.class);
		i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		// NEW_TASK is needed because the activity is started from a receiver context rather than
		// from an activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("body", intent.getStringExtra("msg"));
		// FLAG_UPDATE_CURRENT puts this message's extras into any existing PendingIntent with
		// request code 0, so the previous body is not reused.
		PendingIntent sender = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		
		try {
			// Starts C2DMManager immediately; if the PendingIntent was cancelled, the exception is
			// printed.
			sender.send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
		
	}

}
