/*
 * The player calls layoutWithinPlayer from addPanel, and bindVideo for every video passed to
 * setVideo.
 */
package com.galvera.Galvera.view.videoplayer;

import com.galvera.Galvera.data.VideoData;

/**
 * A panel that the player tells of each video it is given and lets lay itself out.
 */
public interface PanelListener {
    void bindVideo(VideoData videoData);

    void layoutWithinPlayer(GalveraGenericVideoPlayerView player);
}
