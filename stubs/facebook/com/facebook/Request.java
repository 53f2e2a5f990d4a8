/*
 * Stand-in for the Facebook SDK 3.x Request, answered by InMemoryGraph (the served SDK needs a support library no registry
 * here has, and the service cannot be reached): only the members FuseFaceBook calls.
 */
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphUser;

import org.json.JSONException;

public class Request {
	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session mSession;
	private final String mGraphPath;
	private final Bundle mParameters;
	private final HttpMethod mHttpMethod;
	private final Callback mCallback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		mSession = session;
		mGraphPath = graphPath;
		mParameters = parameters != null ? parameters : new Bundle();
		mHttpMethod = httpMethod;
		mCallback = callback;
	}

	public static RequestAsyncTask executeMeRequestAsync(Session session, final GraphUserCallback callback) {
		Request request = new Request(session, "me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				callback.onCompleted(response.getGraphObjectAs(GraphUser.class), response);
			}
		});
		return new RequestAsyncTask(request).execute();
	}

	Response executeAndWait() {
		Response response;
		try {
			response = new Response(InMemoryGraph.answer(mSession.getUserId(), mSession.getPermissions(),
					mGraphPath, mParameters, mHttpMethod), null);
		} catch (IllegalArgumentException | JSONException e) {
			response = new Response(null, new FacebookRequestError(e.getMessage()));
		}
		if (mCallback != null)
			mCallback.onCompleted(response);
		return response;
	}
}
