/*
 * Stand-in for the Facebook SDK (see Facebook): an error answered by the service.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {

	public FacebookError(String message) {
		super(message);
	}
}
