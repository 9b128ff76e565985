/*
 * Base player layout that keeps its overlay panels in a map by name and drives their visibility
 * from one shared state. Subclasses call setState as playback changes, and each call shows exactly
 * the panels whose state set holds the new state and hides the rest.
 */
package com.galvera.Galvera.view.videoplayer;

import android.content.Context;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * A player holding its panels by name and showing each only in its states.
 */
public abstract class GalveraGenericVideoPlayerView extends RelativeLayout {
    final Map<String, VideoPlayerPanel> panels = new HashMap<>();
    PlayerState state = PlayerState.IDLE;

    public GalveraGenericVideoPlayerView(Context context) {
        super(context);
    }

    public void addPanel(VideoPlayerPanel panel) {
        panel.player = this;
        // A later panel with the same name replaces the earlier one in the map, so only the newer
        // one gets state changes and name lookups.
        panels.put(panel.getName(), panel);
        // Layout runs before addView and sees the panels added so far, this one included.
        if (panel instanceof PanelListener) {
            ((PanelListener) panel).layoutWithinPlayer(this);
        }
        addView(panel.getRootView());
        // Re-applying the current state sets the new panel's visibility at once instead of at the
        // next state change.
        setState(state);
    }

    public VideoPlayerPanel getPanel(String name) {
        return panels.get(name);
    }

    public abstract void pause();

    void setState(PlayerState state) {
        this.state = state;
        for (VideoPlayerPanel panel : panels.values()) {
            panel.getRootView().setVisibility(panel.states.contains(state) ? VISIBLE : GONE);
        }
    }
}
