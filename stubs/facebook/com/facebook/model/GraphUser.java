/*
 * Stand-in for the Facebook SDK 3.x GraphUser (the served SDK needs a support library no registry
 * here has, and the service cannot be reached): only the members FuseFaceBook calls.
 */
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser extends GraphObject {
	public GraphUser(JSONObject json) {
		super(json);
	}

	public String getId() {
		return (String) getProperty("id");
	}

	public String getName() {
		return (String) getProperty("name");
	}
}
