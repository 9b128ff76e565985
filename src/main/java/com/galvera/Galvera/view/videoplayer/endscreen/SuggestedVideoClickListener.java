/*
 * Plays one suggested video when its tile is tapped; the video is fixed at construction, so each
 * tile gets its own listener.
 */
package com.galvera.Galvera.view.videoplayer.endscreen;

import android.view.View;

import com.galvera.Galvera.data.VideoData;

final class SuggestedVideoClickListener implements View.OnClickListener {
    private final EndscreenView endscreen;
    private final VideoData video;

    SuggestedVideoClickListener(EndscreenView endscreen, VideoData video) {
        this.endscreen = endscreen;
        this.video = video;
    }

    @Override
    public void onClick(View view) {
        EndscreenView.setPlayerVideo(endscreen, video);
    }
}
