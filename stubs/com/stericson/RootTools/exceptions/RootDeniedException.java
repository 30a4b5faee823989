/*
 * Part of the RootTools replacement (see RootTools): thrown when su refuses a root shell.
 */
package com.stericson.RootTools.exceptions;

public class RootDeniedException extends Exception {

	public RootDeniedException(String message) {
		super(message);
	}
}
