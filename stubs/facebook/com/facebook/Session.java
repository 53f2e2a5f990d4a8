/*
 * Stand-in for the Facebook SDK 3.x Session, its sign-in going through an activity result as with the real SDK (the served SDK needs a support library no registry
 * here has, and the service cannot be reached): only the members FuseFaceBook calls.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session {
	/** The sign-in screen is started for this request code; its result carries the user's id. */
	public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;
	public static final String LOGIN_ACTION = "com.facebook.LOGIN";
	public static final String EXTRA_USER_ID = "com.facebook.USER_ID";

	private static Session sActiveSession;

	private SessionState mState = SessionState.CREATED;
	private List<String> mPermissions = new ArrayList<String>();
	private List<String> mRequestedPermissions = new ArrayList<String>();
	private StatusCallback mCallback;
	private String mUserId;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		final Activity mActivity;
		List<String> mPermissions = new ArrayList<String>();
		StatusCallback mCallback;

		public OpenRequest(Activity activity) {
			mActivity = activity;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			mPermissions = permissions;
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			mCallback = callback;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		final Activity mActivity;
		final List<String> mPermissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			mActivity = activity;
			mPermissions = permissions;
		}
	}

	public static class Builder {
		public Builder(Context context) {
		}

		public Session build() {
			return new Session();
		}
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	public static void setActiveSession(Session session) {
		sActiveSession = session;
	}

	public SessionState getState() {
		return mState;
	}

	public boolean isOpened() {
		return mState == SessionState.OPENED || mState == SessionState.OPENED_TOKEN_UPDATED;
	}

	public List<String> getPermissions() {
		return Collections.unmodifiableList(mPermissions);
	}

	String getUserId() {
		return mUserId;
	}

	public void openForRead(OpenRequest request) {
		mCallback = request.mCallback;
		mRequestedPermissions = request.mPermissions;
		setState(SessionState.OPENING);
		request.mActivity.startActivityForResult(new Intent(LOGIN_ACTION), DEFAULT_AUTHORIZE_ACTIVITY_CODE);
	}

	/**
	 * Ends a sign-in: RESULT_OK with the user's id opens the session with the requested read
	 * permissions, anything else fails it. On an open session it answers a request for publish
	 * permissions: RESULT_OK adds them and updates the token, anything else changes nothing.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE || !(mState == SessionState.OPENING || isOpened()))
			return false;
		if (isOpened()) {
			if (resultCode == Activity.RESULT_OK) {
				for (String permission : mRequestedPermissions)
					if (!mPermissions.contains(permission))
						mPermissions.add(permission);
				setState(SessionState.OPENED_TOKEN_UPDATED);
			}
			return true;
		}
		String userId = data != null ? data.getStringExtra(EXTRA_USER_ID) : null;
		if (resultCode == Activity.RESULT_OK && userId != null) {
			mUserId = userId;
			mPermissions = new ArrayList<String>(mRequestedPermissions);
			setState(SessionState.OPENED);
		} else {
			setState(SessionState.CLOSED_LOGIN_FAILED);
		}
		return true;
	}

	/** Asks on the sign-in screen, as a sign-in does; onActivityResult takes the answer. */
	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		mRequestedPermissions = request.mPermissions;
		request.mActivity.startActivityForResult(new Intent(LOGIN_ACTION), DEFAULT_AUTHORIZE_ACTIVITY_CODE);
	}

	public void closeAndClearTokenInformation() {
		mPermissions.clear();
		mUserId = null;
		setState(SessionState.CLOSED);
	}

	private void setState(SessionState state) {
		mState = state;
		if (mCallback != null)
			mCallback.call(this, state, null);
	}
}
