/*
 * Sends an HTTP DELETE with no body to the video's own address, then on the main thread reports
 * the status and, only when it is ok, reports that the video is gone.
 */
package com.norratia.android.ui.tasks;

import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.VideoModel;

/** Deletes a video on the server. */
public class KC_DeleteTask extends KC_ServerTask {
	public interface KC_DeleteListener {
		void onEditFinished(VideoModel videoModel);
		void onEditStatus(VideoModel videoModel, StatusModel statusModel);
	}

	private final KC_DeleteListener listener;

	public KC_DeleteTask(KC_DeleteListener listener, VideoModel video) {
		super(video);
		this.listener = listener;
	}

	@Override
	protected StatusModel doInBackground(Void... params) {
		return call("DELETE", "", null);
	}

	@Override
	protected void onPostExecute(StatusModel status) {
		// The status call comes first and fires on both outcomes; onEditFinished follows only on
		// success.
		listener.onEditStatus(video, status);
		if(status.ok)
			listener.onEditFinished(video);
	}
}
