/*
 * Sends a PUT to the video's privacy address with a JSON body naming the wanted flag, and on the
 * main thread applies that flag to the local model only if the server said ok.
 */
package com.norratia.android.ui.tasks;

import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.VideoModel;

/** Makes a video public or private on the server. */
public class KC_PrivacyTask extends KC_ServerTask {
	public enum KC_Privacy { PUBLIC, PRIVATE }

	public interface KC_PrivacyListener {
		void onPrivacyChanged(VideoModel videoModel, StatusModel statusModel);
	}

	private final KC_PrivacyListener listener;
	private final boolean makePrivate;

	public KC_PrivacyTask(KC_PrivacyListener listener, KC_Privacy privacy, VideoModel video) {
		super(video);
		this.listener = listener;
		makePrivate = privacy == KC_Privacy.PRIVATE;
	}

	@Override
	protected StatusModel doInBackground(Void... params) {
		// PRIVATE gives the body {"user_private":true}, and PUBLIC gives false in its place.
		return call("PUT", "/privacy", "{\"user_private\":" + makePrivate + "}");
	}

	@Override
	protected void onPostExecute(StatusModel status) {
		if(status.ok)
			video.user_private = makePrivate;
		listener.onPrivacyChanged(video, status);
	}
}
