/*
 * Routes a tap on the end screen's install button to EndscreenView.openGame for the end screen
 * given at construction.
 */
package com.galvera.Galvera.view.videoplayer.endscreen;

import android.view.View;

final class InstallClickListener implements View.OnClickListener {
    private final EndscreenView endscreen;

    InstallClickListener(EndscreenView endscreen) {
        this.endscreen = endscreen;
    }

    @Override
    public void onClick(View view) {
        EndscreenView.openGame(endscreen);
    }
}
