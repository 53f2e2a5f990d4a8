/*
 * Stand-in for the Facebook SDK 3.x Response (the served SDK needs a support library no registry
 * here has, and the service cannot be reached): only the members FuseFaceBook calls.
 */
package com.facebook;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

public class Response {
	private final JSONObject mResult;
	private final FacebookRequestError mError;

	Response(JSONObject result, FacebookRequestError error) {
		mResult = result;
		mError = error;
	}

	public FacebookRequestError getError() {
		return mError;
	}

	public GraphObject getGraphObject() {
		return getGraphObjectAs(GraphObject.class);
	}

	public <T extends GraphObject> T getGraphObjectAs(Class<T> type) {
		return mResult == null ? null : GraphObject.Factory.create(mResult, type);
	}
}
