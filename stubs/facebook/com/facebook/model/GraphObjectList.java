/*
 * Stand-in for the Facebook SDK 3.x GraphObjectList (the served SDK needs a support library no registry
 * here has, and the service cannot be reached): only the members FuseFaceBook calls.
 */
package com.facebook.model;

import java.util.ArrayList;

public class GraphObjectList<T extends GraphObject> extends ArrayList<T> {
	public <U extends GraphObject> GraphObjectList<U> castToListOf(Class<U> type) {
		GraphObjectList<U> list = new GraphObjectList<U>();
		for (T item : this)
			list.add(GraphObject.Factory.create(item.getInnerJSONObject(), type));
		return list;
	}
}
