/*
 * Playback states: IDLE until a video is set, then PLAYING, PAUSED or COMPLETED.
 */
package com.galvera.Galvera.view.videoplayer;

public enum PlayerState {
    IDLE, PLAYING, PAUSED, COMPLETED
}
