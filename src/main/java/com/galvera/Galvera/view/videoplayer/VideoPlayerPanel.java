/*
 * Base for overlay panels: subclasses supply a root view and a unique name, and the player fills
 * in the player field and toggles the root view by the states set.
 */
package com.galvera.Galvera.view.videoplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import java.util.EnumSet;
import java.util.Set;

/**
 * A view on top of the player, shown only in the player states in {@link #states}.
 */
public abstract class VideoPlayerPanel {
    protected final Context context;
    /**
     * Each panel gets its own mutable set, visible while playing or paused by default; addState
     * widens it.
     */
    protected final Set<PlayerState> states = EnumSet.of(PlayerState.PLAYING, PlayerState.PAUSED);
    protected GalveraGenericVideoPlayerView player;

    public VideoPlayerPanel(Context context) {
        this.context = context;
    }

    protected void addState(PlayerState state) {
        states.add(state);
    }

    protected View inflateLayout(int layout) {
        // With no parent, the layout root's own layout_ attributes are dropped, so callers set
        // layout params themselves.
        return LayoutInflater.from(context).inflate(layout, null);
    }

    public abstract View getRootView();

    public abstract String getName();
}
