/*
 * Stand-in for the Facebook SDK 3.x RequestAsyncTask (the served SDK needs a support library no registry
 * here has, and the service cannot be reached): only the members FuseFaceBook calls.
 */
package com.facebook;

/**
 * Runs its request at execute and calls back on the calling thread.
 */
public class RequestAsyncTask {
	private final Request mRequest;

	public RequestAsyncTask(Request request) {
		mRequest = request;
	}

	public RequestAsyncTask execute() {
		mRequest.executeAndWait();
		return this;
	}
}
