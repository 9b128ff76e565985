/*
 * Holds a result flag and message, built directly or from JSON, where a missing ok reads as false
 * and a missing message as an empty string.
 */
package com.norratia.android.server.model.sdk;

import org.json.JSONObject;

/** The video server's status for one request. */
public class StatusModel {
	public boolean ok;
	public String message;

	public StatusModel(boolean ok, String message) {
		this.ok = ok;
		this.message = message;
	}

	public StatusModel(JSONObject json) {
		this(json.optBoolean("ok"), json.optString("message"));
	}
}
