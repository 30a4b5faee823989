/*
 * Stand-in for the Facebook SDK's Facebook class (com.facebook.android.Facebook). The sign-in
 * service is not reachable here: authorize shows the player a sign-in dialog; "Log in" completes
 * with an access token and expiry that this stand-in issues, "Cancel" cancels. dialog() keeps the
 * last dialog asked for.
 */
package com.facebook.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.UUID;

public class Facebook {

	private static final long TOKEN_LIFETIME_SECONDS = 60L * 24 * 60 * 60;

	private final String appId;
	private String accessToken;
	private long accessExpires;

	/** The action and parameters of the last dialog asked for. */
	public String lastDialogAction;
	public Bundle lastDialogParameters;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void authorize(Activity activity, final String[] permissions, final DialogListener listener) {
		// Permissions are ignored here; the SDK requests them.
		new AlertDialog.Builder(activity)
				.setTitle("Facebook")
				.setMessage("Log in to app " + appId + "?")
				.setPositiveButton("Log in", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						setAccessToken(UUID.randomUUID().toString().replace("-", ""));
						setAccessExpires(System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000);
						Bundle values = new Bundle();
						values.putString("access_token", accessToken);
						values.putString("expires_in", String.valueOf(TOKEN_LIFETIME_SECONDS));
						listener.onComplete(values);
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancel();
					}
				})
				.show();
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		// Shows nothing and never calls the listener; the SDK opens the dialog and reports back.
		lastDialogAction = action;
		lastDialogParameters = parameters;
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}
}
