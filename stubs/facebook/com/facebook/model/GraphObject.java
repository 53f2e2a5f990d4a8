/*
 * Stand-in for the Facebook SDK 3.x GraphObject (the served SDK needs a support library no registry
 * here has, and the service cannot be reached): only the members FuseFaceBook calls.
 */
package com.facebook.model;

import org.json.JSONObject;

public class GraphObject {
	private final JSONObject mJson;

	public GraphObject(JSONObject json) {
		mJson = json;
	}

	public JSONObject getInnerJSONObject() {
		return mJson;
	}

	/** null when the object has no such property. */
	public Object getProperty(String name) {
		return mJson.opt(name);
	}

	public static final class Factory {
		public static <T extends GraphObject> T create(JSONObject json, Class<T> type) {
			try {
				return type.getConstructor(JSONObject.class).newInstance(json);
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException(e);
			}
		}
	}
}
