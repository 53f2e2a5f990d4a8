/*
 * Stand-in for the Facebook SDK 3.x GraphMultiResult (the served SDK needs a support library no registry
 * here has, and the service cannot be reached): only the members FuseFaceBook calls.
 */
package com.facebook.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphMultiResult extends GraphObject {
	public GraphMultiResult(JSONObject json) {
		super(json);
	}

	public GraphObjectList<GraphObject> getData() {
		GraphObjectList<GraphObject> data = new GraphObjectList<GraphObject>();
		JSONArray array = getInnerJSONObject().optJSONArray("data");
		for (int i = 0; array != null && i < array.length(); i++)
			data.add(new GraphObject(array.optJSONObject(i)));
		return data;
	}
}
