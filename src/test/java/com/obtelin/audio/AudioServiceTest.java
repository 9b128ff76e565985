/*
 * Tests AudioService over Robolectric's media player and audio manager shadows. Preparation
 * completes only when the main looper runs, and playback state, seeking, looping and volume are
 * read back through the service. Audio focus changes duck, pause, resume or release the player.
 * The tests read the service's mediaPlayer field directly to check the shadow player's state and
 * volume.
 */
package com.obtelin.audio;

import static android.media.AudioManager.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;

import java.io.IOException;
import java.time.Duration;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    AudioManager am = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
    AudioService s = new AudioService(RuntimeEnvironment.getApplication());
    ShadowLooper main = shadowOf(getMainLooper());

    void play() {
        // Registers a 2000 ms clip for "a.ogg" so the shadow player has something to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("a.ogg"), new ShadowMediaPlayer.MediaInfo(2000, 0));
        s.preparePlayMedia("a.ogg", null);
        // Preparation finishes on the main looper, so playMedia succeeds only after this idle.
        main.idle();
        assertTrue(s.playMedia());
    }

    @Test
    public void playerVolumeSpeakerHeadset() {
        play();
        main.idleFor(Duration.ofMillis(500));
        assertEquals(500, s.getMediaCurPos());
        assertEquals(2000, s.getMediaLen());
        // Looping is on until it is turned off.
        assertTrue(s.isMediaLooping());
        s.setMediaLooping(false);
        s.setMediaCurPos(1500);
        main.idle();
        assertEquals(1500, s.getMediaCurPos());
        assertFalse(s.isMediaLooping());
        s.pauseMedia();
        assertFalse(s.isMediaPlaying());
        s.playMedia();
        s.stopMedia();
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(s.mediaPlayer).getState());
        assertFalse(s.playMedia());  // a stopped player needs preparing again
        s.setVolume(0.5f);
        // The expected volumes are in fifteenths: 0.5 of 15 steps is 7.5, which reads back as step
        // 8, and volumeUp and volumeDown each move one step.
        assertEquals(8 / 15f, s.getVolume(), 1e-6);
        s.volumeUp();
        assertEquals(9 / 15f, s.getVolume(), 1e-6);
        s.volumeDown();
        assertEquals(8 / 15f, s.getVolume(), 1e-6);
        s.setPassThru(false);
        // Turning pass-through off routes audio to the speakerphone.
        assertTrue(am.isSpeakerphoneOn());
        am.setWiredHeadsetOn(true);
        assertTrue(s.isHeadsetConnected());
    }

    @Test
    public void focusChangeSwitch() {
        play();
        // play requested audio focus, and its listener is taken from the shadow so the test can
        // drive focus changes by hand.
        OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // A loss that allows ducking lowers the player to 0.1; regaining focus restores 1 and
        // resumes playback.
        assertEquals(0.1f, shadowOf(s.mediaPlayer).getLeftVolume(), 0);
        focus.onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(s.isMediaPlaying());
        focus.onAudioFocusChange(AUDIOFOCUS_GAIN);
        assertTrue(s.isMediaPlaying());
        assertEquals(1f, shadowOf(s.mediaPlayer).getLeftVolume(), 0);
        focus.onAudioFocusChange(AUDIOFOCUS_LOSS);
        // A permanent loss releases the player and clears the field, so the service must prepare
        // again before it can play.
        assertNull(s.mediaPlayer);
        assertFalse(s.isMediaPrepared());
        assertFalse(s.playMedia());
    }

    @Test
    public void playerIsUsedOnlyOncePrepared() {
        s.initMediaPlayer();
        // With ASSERT, any call the player's current state does not allow fails the test, so the
        // service must not touch an unprepared player, even to seek.
        shadowOf(s.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        s.setMediaCurPos(100);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("a.ogg"), new ShadowMediaPlayer.MediaInfo(2000, 0));
        s.preparePlayMedia("a.ogg", null);
        // Before the looper runs, the clip is still preparing, so the length is 0 and playMedia
        // refuses.
        assertEquals(0, s.getMediaLen());
        assertFalse(s.playMedia());
        main.idle();
        assertEquals(2000, s.getMediaLen());
        ShadowMediaPlayer.addException(DataSource.toDataSource("gone.ogg"), new IOException("gone"));
        // A data source that throws makes preparation return false and leaves the length at 0.
        assertFalse(s.preparePlayMedia("gone.ogg", null));
        assertEquals(0, s.getMediaLen());
    }
}
