/*
 * Shows the panel for the end of playback, with COMPLETED as the only player state it registers.
 * bindVideo clears the previous suggestions and requests up to eight suggested videos for the
 * bound video's id. It also shows an install or launch button when the video's game has a package
 * name. The static helpers act on a given endscreen: they add a suggested-video thumbnail, hand a
 * chosen video to the player, or open the game, and openGame depends on bindVideo having stored
 * videoData first. layoutWithinPlayer sizes the root view against the player's "timeline" and
 * "bottombar" panels.
 */
package com.galvera.Galvera.view.videoplayer.endscreen;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.EventReporter;
import com.galvera.Galvera.communication.api.ApiClient;
import com.galvera.Galvera.communication.api.HttpMethod;
import com.galvera.Galvera.data.GameData;
import com.galvera.Galvera.data.ThumbnailSize;
import com.galvera.Galvera.data.VideoData;
import com.galvera.Galvera.image.ImageLoader;
import com.galvera.Galvera.util.StringUtils;
import com.galvera.Galvera.view.GalveraImageView;
import com.galvera.Galvera.view.GameLauncher;
import com.galvera.Galvera.view.OpenStoreTask;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.PanelListener;
import com.galvera.Galvera.view.videoplayer.PlayerState;
import com.galvera.Galvera.view.videoplayer.VideoPlayerPanel;
import com.galvera.Galvera.view.videoplayer.VideoPlayerView;

public final class EndscreenView extends VideoPlayerPanel implements PanelListener {
    /**
     * Set while the suggested-videos request started in bindVideo is outstanding;
     * clearLoadingSuggestions sets it back to false.
     */
    boolean loadingSuggestions = false;
    int suggestedIndex = 0;
    View rootView;
    LinearLayout videoContainer;
    /**
     * The video last passed to bindVideo; openGame does nothing while this is still null.
     */
    VideoData videoData;
    private View installButton;
    private View replayButton;

    public EndscreenView(Context context) {
        super(context);
        // Drops the states set up by the superclass so that COMPLETED is the only state this panel
        // registers.
        states.clear();
        addState(PlayerState.COMPLETED);
        rootView = inflateLayout(R.layout.galvera_video_endscreen);
        videoContainer = (LinearLayout)rootView.findViewById(R.id.endscreenVideoContainer);
        installButton = rootView.findViewById(R.id.endscreenInstallButton);
        replayButton = rootView.findViewById(R.id.galveraControlReplayButton);
        View playButton = rootView.findViewById(R.id.galveraControlPlayButton);
        View pauseButton = rootView.findViewById(R.id.galveraControlPauseButton);
        // The inflated control layout also holds play and pause buttons; hiding them leaves replay
        // as the only playback control on this panel.
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.GONE);
        replayButton.setOnClickListener(new ReplayClickListener(this));
        installButton.setOnClickListener(new InstallClickListener(this));
    }

    // Hands the video to the player when it supports playing a given video.
    static void setPlayerVideo(EndscreenView endscreen, VideoData video) {
        // Any other kind of player is left untouched, so the call does nothing for it.
        if (endscreen.player instanceof VideoPlayerView) {
            ((VideoPlayerView) endscreen.player).setVideo(video);
        }
    }

    // Adds a thumbnail entry for a suggested video to the container.
    static void addSuggestedVideo(EndscreenView endscreen, VideoData video) {
        // A fresh row is inflated on every call and appended to videoContainer, so calling this
        // twice for the same video shows it twice.
        RelativeLayout videoLayout = (RelativeLayout) endscreen.inflateLayout(R.layout.galvera_video_endscreen_video);
        GalveraImageView thumbImage = (GalveraImageView) videoLayout.findViewById(R.id.endscreenThumb);
        ThumbnailSize size = ThumbnailSize.MEDIUM;
        // The URL is thumbnailBaseUrl followed by the MEDIUM path; when the map is null or has no
        // MEDIUM entry, null is passed to the loader instead.
        ImageLoader.load(video.thumbnails != null && video.thumbnails.containsKey(size) ? video.thumbnailBaseUrl + video.thumbnails.get(size) : null,
                null, new ThumbnailLoadCallback(endscreen, thumbImage));
        videoLayout.setOnClickListener(new SuggestedVideoClickListener(endscreen, video));
        endscreen.videoContainer.addView(videoLayout);
    }

    // Launches the game when it is installed, otherwise opens its store page.
    static void openGame(EndscreenView endscreen) {
        if (endscreen.videoData != null) {
            GameData game = endscreen.videoData.game;
            // The installed check picks the path: an installed game is launched, otherwise
            // playback pauses and the store opens, and each path reports its own click event name.
            if (!StringUtils.isPackageInstalled(game.packageName)) {
                endscreen.player.pause();
                OpenStoreTask openStore = new OpenStoreTask(game);
                // Posting to the root view's message queue runs the store task after the current
                // event handling has returned.
                endscreen.rootView.post(openStore);
                EventReporter.report((VideoPlayerView) endscreen.player,
                        "appstoreButton", null, "event/click");
            } else {
                GameLauncher.launch(game.packageName);
                EventReporter.report((VideoPlayerView) endscreen.player,
                        "playgameButton", null, "event/click");
            }
        }
    }

    static boolean clearLoadingSuggestions(EndscreenView endscreen) {
        endscreen.loadingSuggestions = false;
        return false;
    }

    @Override
    public final void bindVideo(VideoData videoData) {
        this.videoData = videoData;
        // Resetting the index, the flag, the rows and the scroll position first keeps suggestions
        // of the previous video from mixing with the new ones.
        suggestedIndex = 0;
        loadingSuggestions = false;
        videoContainer.removeAllViews();
        videoContainer.scrollTo(0, 0);
        if (!loadingSuggestions) {
            loadingSuggestions = true;
            // For video id 42 the path becomes
            // /search?type=video&custom=suggested_videos&id=42&flatten=true&limit=8.
            String query = String.format("/search?type=video&custom=suggested_videos&id=%d&flatten=true&limit=8", videoData.id);
            ApiClient.request(HttpMethod.GET, query, null, new SuggestedVideosCallback(this));
        }
        // The button is shown only for a game with a non-empty package name; in every other case
        // control falls through to the code that hides it.
        if (installButton != null && videoData.game != null && videoData.game.packageName != null && videoData.game.packageName.length() > 0) {
            TextView installText = (TextView) installButton.findViewById(R.id.endscreenInstallButtonText);
            GalveraImageView installImage = (GalveraImageView) installButton.findViewById(R.id.endscreenInstallButtonImage);
            installButton.setVisibility(View.VISIBLE);
            // The label follows the same installed check that openGame uses on click, so the text
            // matches the action taken.
            if (StringUtils.isPackageInstalled(videoData.game.packageName)) {
                installText.setText(R.string.galvera_launch_game_text);
            } else {
                installText.setText(R.string.galvera_install_game_text);
            }
            ImageLoader.load(videoData.game.icon.url, null, new InstallImageCallback(this, installImage));
            // Returning here skips the hiding step below.
            return;
        }
        if (installButton != null) {
            installButton.setVisibility(View.GONE);
        }
    }

    @Override
    public final void layoutWithinPlayer(GalveraGenericVideoPlayerView player) {
        VideoPlayerPanel timelinePanel = player.getPanel("timeline");
        VideoPlayerPanel bottomPanel = player.getPanel("bottombar");
        // The panel fills the space below "bottombar" and above "timeline" when those panels exist.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        if (timelinePanel != null && timelinePanel.getRootView() != null) {
            // ABOVE and BELOW refer to view ids, so these rules only place the panel when those
            // root views are siblings in the same RelativeLayout.
            params.addRule(RelativeLayout.ABOVE, timelinePanel.getRootView().getId());
        }
        if (bottomPanel != null && bottomPanel.getRootView() != null) {
            params.addRule(RelativeLayout.BELOW, bottomPanel.getRootView().getId());
        }
        rootView.setLayoutParams(params);
    }

    @Override
    public final View getRootView() {
        return rootView;
    }

    @Override
    public final String getName() {
        // The name under which the player can look this panel up, the same way this class asks for
        // "timeline" and "bottombar".
        return "endscreen";
    }
}
