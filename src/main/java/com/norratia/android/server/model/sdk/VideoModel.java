/*
 * Reads a video's id and privacy flag from JSON, throwing JSONException if either is missing or of
 * the wrong type; the flag stays mutable for later updates.
 */
package com.norratia.android.server.model.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoModel {
	/** The id the video server knows the video by. */
	public String id;
	public boolean user_private;

	public VideoModel(JSONObject json) throws JSONException {
		id = json.getString("id");
		user_private = json.getBoolean("user_private");
	}
}
