/*
 * Stand-in for the Facebook SDK 3.x FacebookRequestError (the served SDK needs a support library no registry
 * here has, and the service cannot be reached): only the members FuseFaceBook calls.
 */
package com.facebook;

public class FacebookRequestError {
	private final String mErrorMessage;

	FacebookRequestError(String errorMessage) {
		mErrorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}
}
