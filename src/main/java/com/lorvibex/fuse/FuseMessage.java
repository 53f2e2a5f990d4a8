package com.lorvibex.fuse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcasts Fuse's lifecycle and activity results within the application, on the action that
 * FuseFaceBook registers for, with the kind of message in the String extra "type".
 */
public class FuseMessage {
	public static final String ACTION = "com.lorvibex.fuse.custom.message";

	/**
	 * The signature permission, declared in the manifest, that a sender needs to reach the
	 * receivers, so other applications cannot send these messages.
	 */
	public static String Permission(Context context) {
		return context.getPackageName() + ".permission.MESSAGE";
	}

	/**
	 * Sent on data itself, so its extras travel with the codes.
	 */
	public static void ActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		data.putExtra("requestCode", requestCode);
		data.putExtra("resultCode", resultCode);
		send(activity, data, "activityResult");
	}

	public static void Destroy(Activity activity) {
		send(activity, new Intent(), "destroy");
	}

	public static void Pause(Activity activity) {
		send(activity, new Intent(), "pause");
	}

	public static void Resume(Activity activity) {
		send(activity, new Intent(), "resume");
	}

	public static void Start(Activity activity) {
		send(activity, new Intent(), "start");
	}

	public static void Stop(Activity activity) {
		send(activity, new Intent(), "stop");
	}

	private static void send(Activity activity, Intent intent, String type) {
		intent.setAction(ACTION);
		intent.setPackage(activity.getPackageName());
		intent.putExtra("type", type);
		activity.sendBroadcast(intent);
	}
}
