/*
 * Stand-in for the Facebook SDK (see Facebook): an error of the sign-in dialog itself.
 */
package com.facebook.android;

public class DialogError extends Throwable {
}
