/*
 * Stand-in for the Facebook SDK's Session (com.facebook.Session). The sign-in service is not
 * reachable here; no session is opened through this class.
 */
package com.facebook;

public class Session {

	private static final Session activeSession = new Session();
	private String accessToken;

	public static Session getActiveSession() {
		return activeSession;
	}

	public boolean isOpened() {
		// Always false here, since nothing sets the token; the SDK's is true once a session opens.
		return accessToken != null;
	}

	public String getAccessToken() {
		return accessToken;
	}
}
