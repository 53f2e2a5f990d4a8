/*
 * Part of the Facebook SDK stand-in: the small in-memory graph (users with their fields,
 * friendships, feeds, likes) that its requests run against, in place of the service. A test or
 * the start fills it.
 */
package com.facebook;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InMemoryGraph {
	private static final Map<String, JSONObject> sUsers = new HashMap<String, JSONObject>();
	private static final Map<String, JSONObject> sPosts = new HashMap<String, JSONObject>();
	private static final Map<String, List<String>> sFriends = new HashMap<String, List<String>>();
	private static final Map<String, List<JSONObject>> sFeeds = new HashMap<String, List<JSONObject>>();
	private static final Map<String, List<String>> sLikes = new HashMap<String, List<String>>();

	/** Returns the user's fields, to which more (installed, picture, ...) may be put. */
	public static synchronized JSONObject addUser(String id, String name) throws JSONException {
		JSONObject user = new JSONObject().put("id", id).put("name", name);
		sUsers.put(id, user);
		return user;
	}

	public static synchronized void addFriends(String id, String friendId) {
		list(sFriends, id).add(friendId);
		list(sFriends, friendId).add(id);
	}

	public static synchronized List<JSONObject> feed(String id) {
		return new ArrayList<JSONObject>(list(sFeeds, id));
	}

	public static synchronized List<String> likes(String objectId) {
		return new ArrayList<String>(list(sLikes, objectId));
	}

	public static synchronized void clear() {
		sUsers.clear();
		sPosts.clear();
		sFriends.clear();
		sFeeds.clear();
		sLikes.clear();
	}

	/**
	 * Answers a request of the signed-in user; "me" in the path stands for that user. Throws
	 * IllegalArgumentException with the error message for what the graph refuses.
	 */
	static synchronized JSONObject answer(String userId, List<String> permissions, String path,
			Bundle parameters, HttpMethod method) throws JSONException {
		String[] parts = path.split("/");
		String id = parts[0].equals("me") ? userId : parts[0];
		String edge = parts.length > 1 ? parts[1] : "";
		if (method == HttpMethod.GET && edge.isEmpty() && sUsers.containsKey(id))
			return sUsers.get(id);
		if (method == HttpMethod.GET && edge.equals("friends")) {
			String[] fields = parameters.getString("fields", "id,name").split(",");
			JSONArray data = new JSONArray();
			for (String friendId : list(sFriends, id)) {
				JSONObject friend = sUsers.get(friendId);
				JSONObject answer = new JSONObject();
				for (String field : fields)
					answer.putOpt(field.trim(), friend.opt(field.trim()));
				data.put(answer);
			}
			return new JSONObject().put("data", data);
		}
		if (method == HttpMethod.POST && edge.equals("feed") && sUsers.containsKey(id)) {
			if (!permissions.contains("publish_actions"))
				throw new IllegalArgumentException("(#200) publish_actions is required");
			String postId = id + "_" + (sPosts.size() + 1);
			JSONObject post = new JSONObject().put("id", postId).put("from", userId);
			for (String key : parameters.keySet())
				post.put(key, parameters.get(key));
			sPosts.put(postId, post);
			list(sFeeds, id).add(post);
			return new JSONObject().put("id", postId);
		}
		if (method == HttpMethod.POST && edge.equals("likes") && (sUsers.containsKey(id) || sPosts.containsKey(id))) {
			list(sLikes, id).add(userId);
			return new JSONObject().put("success", true);
		}
		throw new IllegalArgumentException("Unknown object or request: " + method + " " + path);
	}

	private static <T> List<T> list(Map<String, List<T>> map, String id) {
		List<T> list = map.get(id);
		if (list == null) {
			list = new ArrayList<T>();
			map.put(id, list);
		}
		return list;
	}
}
