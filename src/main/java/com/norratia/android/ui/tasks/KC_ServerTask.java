/*
 * Base for one-video server requests: subclasses run call from doInBackground, which always
 * returns a status, and read that status in onPostExecute. serverUrl must be set before any task
 * runs.
 */
package com.norratia.android.ui.tasks;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

import android.os.AsyncTask;

import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.VideoModel;

/** A request about one video to the video server; the result is the server's status. */
public abstract class KC_ServerTask extends AsyncTask<Void, Void, StatusModel> {
	/** Base URL of the video server, set by the app. */
	public static String serverUrl;
	final VideoModel video;

	KC_ServerTask(VideoModel video) {
		this.video = video;
	}

	StatusModel call(String method, String path, String body) {
		try {
			// Id 42 with path /privacy gives serverUrl + /videos/42/privacy; an empty path targets
			// the video itself.
			HttpURLConnection c = (HttpURLConnection)new URL(serverUrl + "/videos/" + video.id + path).openConnection();
			c.setRequestMethod(method);
			if(body != null) {
				c.setDoOutput(true);
				// doOutput must be set before the output stream is taken, and the body goes out as
				// UTF-8.
				c.getOutputStream().write(body.getBytes("UTF-8"));
			}
			// Codes of 400 and up are read from the error stream, so the server's error JSON still
			// becomes a status; the \A delimiter makes the whole body one token.
			Scanner s = new Scanner(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream(), "UTF-8");
			return new StatusModel(new JSONObject(s.useDelimiter("\\A").next()));
		} catch (Exception e) {
			// Any failure, from a bad URL to unreadable JSON, becomes a not-ok status carrying the
			// exception text, so callers never get null.
			return new StatusModel(false, e.toString());
		}
	}
}
