/*
 * Concrete player: a full-size VideoView plays the video's URL, and playback steps move the shared
 * state so panels show and hide. setVideo starts playback and binds every listening panel,
 * completion moves to COMPLETED, and pause moves only from PLAYING.
 */
package com.galvera.Galvera.view.videoplayer;

import android.content.Context;
import android.net.Uri;
import android.widget.VideoView;

import com.galvera.Galvera.data.VideoData;

/**
 * Plays a video's URL in a {@link VideoView} and binds the video to every panel.
 */
public class VideoPlayerView extends GalveraGenericVideoPlayerView {
    public VideoData video;
    private final VideoView videoView;

    public VideoPlayerView(Context context) {
        super(context);
        videoView = new VideoView(context);
        videoView.setOnCompletionListener(mediaPlayer -> setState(PlayerState.COMPLETED));
        // Added in the constructor before any panel, so it is child 0 and panels added later are
        // drawn on top of the video.
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setVideo(VideoData video) {
        this.video = video;
        videoView.setVideoURI(Uri.parse(video.url));
        videoView.start();
        // Any earlier state, COMPLETED included, gives way to PLAYING here, which hides panels
        // shown only at the end.
        setState(PlayerState.PLAYING);
        for (VideoPlayerPanel panel : panels.values()) {
            if (panel instanceof PanelListener) {
                ((PanelListener) panel).bindVideo(video);
            }
        }
    }

    @Override
    public void pause() {
        // Only a playing video pauses; a completed one keeps its end state.
        if (state == PlayerState.PLAYING) {
            videoView.pause();
            setState(PlayerState.PAUSED);
        }
    }
}
