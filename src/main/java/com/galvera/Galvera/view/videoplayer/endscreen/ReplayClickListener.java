/*
 * Reads the end screen's videoData at tap time, so it replays whichever video the end screen was
 * last bound to.
 */
package com.galvera.Galvera.view.videoplayer.endscreen;

import android.view.View;

/**
 * Plays the end screen's video again from the start.
 */
final class ReplayClickListener implements View.OnClickListener {
    private final EndscreenView endscreen;

    ReplayClickListener(EndscreenView endscreen) {
        this.endscreen = endscreen;
    }

    @Override
    public void onClick(View view) {
        EndscreenView.setPlayerVideo(endscreen, endscreen.videoData);
    }
}
