/*
 * Stand-in for the Facebook SDK's AsyncFacebookRunner (com.facebook.android). The Graph API is not
 * reachable here: logout ends the session, and request keeps what was asked and answers with a new
 * object id; both answer on a background thread, as the real runner does.
 */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.concurrent.atomic.AtomicLong;

public class AsyncFacebookRunner {

	private static final AtomicLong nextId = new AtomicLong(1);

	/** The graph path, parameters and method of the last request. */
	public static volatile String lastGraphPath;
	public static volatile Bundle lastParameters;
	public static volatile String lastHttpMethod;

	private final Facebook fb;

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	public void logout(final Context context, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				fb.setAccessToken(null);
				fb.setAccessExpires(0);
				listener.onComplete("true", null);
			}
		}.start();
	}

	public void request(final String graphPath, final Bundle parameters, final String httpMethod,
			final RequestListener listener, final Object state) {
		new Thread() {
			@Override
			public void run() {
				if (!fb.isSessionValid()) {
					listener.onFacebookError(new FacebookError("An active access token must be used"), state);
					return;
				}
				lastGraphPath = graphPath;
				lastParameters = parameters;
				lastHttpMethod = httpMethod;
				// Any path or method gets the next counter id; the SDK returns the Graph API's
				// reply.
				listener.onComplete("{\"id\":\"" + nextId.getAndIncrement() + "\"}", state);
			}
		}.start();
	}

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}
}
