package com.ixlerel.util;

/**
 * Thrown by a synchronous IabHelper call that fails; carries the result.
 */
public class IabException extends Exception {
	IabResult mResult;

	public IabException(int response, String message) {
		this(new IabResult(response, message));
	}

	public IabException(IabResult result) {
		// The exception message is the result's message, which already ends with the response
		// code.
		super(result.getMessage());
		mResult = result;
	}

	public IabResult getResult() {
		return mResult;
	}
}
