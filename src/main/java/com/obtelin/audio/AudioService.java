/*
 * Wraps an Android MediaPlayer and the system music stream for one app component. preparePlayMedia
 * resets the player and prepares a source asynchronously, and the mediaPrepared flag set in its
 * callback gates playMedia and the player getters, which return false or 0 until then. playMedia
 * requests audio focus with this object as listener, so later focus changes arrive in
 * onAudioFocusChange and are routed to resume, duck, pause or release. Many player methods
 * allocate a fresh unprepared player on demand through initMediaPlayer, and onDestroy releases the
 * player and gives focus back.
 */
package com.obtelin.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

public class AudioService
implements
	AudioManager.OnAudioFocusChangeListener
{
	MediaPlayer mediaPlayer 	= null;
	/**
	 * True once the player has prepared its source, set before the caller's OnPreparedListener runs,
	 * and false again after a reset or stop. The getters below check it before querying the player.
	 */
	boolean mediaPrepared 	= false;
	/**
	 * Kept outside the player so preparePlayMedia applies the last value from setMediaLooping to
	 * every newly prepared source; looping is on by default.
	 */
	boolean mediaLooping		= true;
	private boolean volumeHasBeenChanged = true;
	private int volume = -1;
	/**
	 * Cached by getVolume; -1 means the stream maximum has not been read yet.
	 */
	private int maxVol = -1;
	
	AudioManager audioManager;
	
	public AudioService(Context ctx)
	{
		audioManager = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
	}
	
	public void release()
	{
		onDestroy();
	}

	public void onDestroy() {
		releaseMediaPlayer();
		abandonFocus();
	}

	/**
	 * always turns the speakerphone on; the argument is ignored
	 */
	public void setPassThru(boolean enable) {
		setSpeakerOn(true);
	}

	public void setSpeakerOn(boolean value) {
		audioManager.setSpeakerphoneOn(value);
	}
	
	public boolean isHeadsetConnected() {
		return audioManager.isWiredHeadsetOn();
	}


	public float getVolume() {
		this.volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// The maximum is queried only while the cache still holds -1, e.g. volume 5 with maximum
		// 15 returns 0.333.
		this.maxVol = (this.maxVol < 0) ? audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) : this.maxVol;
		return (float)volume/(float)maxVol;
	}

	public void setVolume(float vol) {
		int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Scales the 0..1 fraction to a stream index, rounding to nearest: with maximum 15, 0.5
		// gives 8.0 → 8 and 0.3 gives 5.0 → 5.
		int volume = (int)(0.5f + maxVol * vol); 
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		
		Log.d("MusicIllust", "AudioService::set volume = " + String.format("%d/%d", volume, maxVol));
		this.volumeHasBeenChanged = true;
	}

	public void volumeUp() {
		audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
		this.volumeHasBeenChanged = true;
	}

	public void volumeDown() {
		audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
		this.volumeHasBeenChanged = true;
	}


	public void initMediaPlayer() {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPrepared = false;
			Log.d("MusicIllust", "AudioService::MediaPlayer allocated");
		}
	}
	
	public void releaseMediaPlayer() {
		if (mediaPlayer != null) {
			// Stops first, but stopMedia only acts on a playing player; a paused one is released
			// directly.
			stopMedia();
			mediaPlayer.release();
			mediaPlayer = null;
			Log.d("MusicIllust", "AudioService::MediaPlayer released");
		}
		
		// Cleared even when no player existed, so the getters report unprepared afterwards.
		mediaPrepared = false;
	}
	
	public boolean isMediaPrepared() {
		return mediaPrepared;
	}
	
	public boolean preparePlayMedia(String source, MediaPlayer.OnPreparedListener onPreparedListener) {
		initMediaPlayer();
		
		boolean result = true;
		
		try {
			mediaPrepared = false;
			// Returns the player to idle so a new data source can be set even if one is already
			// loaded or playing.
			mediaPlayer.reset();
			mediaPlayer.setDataSource(source);
			mediaPlayer.setLooping(mediaLooping);
			mediaPlayer.setOnPreparedListener(mp -> {
				mediaPrepared = true;
				if (onPreparedListener != null) {
					onPreparedListener.onPrepared(mp);
				}
			});
			// Returns at once, so true means preparation was started, not finished; on an
			// exception the method returns false with mediaPrepared left false.
			mediaPlayer.prepareAsync();
			Log.d("MusicIllust", "AudioService::MediaPlayer source: " + source);
		} catch (Exception e) {
			Log.d("MusicIllust", "AudioService::MediaPlayer exception: " + e.toString());
			return false;
		}
		
		return result;
	}



	public boolean playMedia() {		
		boolean result = false;
		// Only a prepared player can start; a fresh or stopped one has no source ready.
		if (mediaPrepared && requestFocus())
		{
			initMediaPlayer();
			// Full volume undoes the 0.1 duck level set by onFocusDuck.
			mediaPlayer.setVolume(1, 1);
			// Focus is requested on every call, and a player that is already playing still yields
			// true.
			if (false == isMediaPlaying()) {
				mediaPlayer.start();
			}
			result = true;
		}
		
		return result;
	}
	
	public void pauseMedia() {
		if (isMediaPlaying()) {
			mediaPlayer.pause();
		}
	}
	
	public boolean stopMedia() {
		if (isMediaPlaying()) {
			mediaPlayer.stop();
			// Only a stop clears the flag; a paused player stays prepared so playMedia can resume
			// it, while a stopped one needs preparePlayMedia again.
			mediaPrepared = false;
		}
		
		return true;
	}
	
	public boolean isMediaPlaying() {
		// Allocates a player if none exists, so a query after releaseMediaPlayer leaves a new
		// unprepared player behind.
		initMediaPlayer();
		return mediaPrepared ? mediaPlayer.isPlaying() : false;
	}
	
	public void setMediaLooping(boolean looping) {
		initMediaPlayer();
		mediaLooping = looping;
		// Also applied to the current player at once, not only to the next prepared source.
		mediaPlayer.setLooping(looping);
	}
	
	public boolean isMediaLooping() {
		initMediaPlayer();
		return mediaPrepared ? mediaPlayer.isLooping() : false;
	}
	
	public int getMediaCurPos() {
		initMediaPlayer();
		return mediaPrepared ? mediaPlayer.getCurrentPosition() : 0;
	}
	
	public void setMediaCurPos(int posInMS) {
		initMediaPlayer();
		if (mediaPrepared) {
			mediaPlayer.seekTo(posInMS);
		}
	}
	
	public int getMediaLen() {
		initMediaPlayer();
		return mediaPrepared ? mediaPlayer.getDuration() : 0;
	}
	
	
	
	
	
	
	/**
	 * request audio focus
	 * @return	true if gain the audio focus
	 */
	public boolean requestFocus()
	{		
		boolean result = true;
		// Passing this registers the listener that receives later changes in onAudioFocusChange.
		int res = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			result = true;
			Log.d("MusicIllust", "AudioService::AudioFocus granted");
		} else {
			result = false;
			Log.e("MusicIllust", "AudioService::AudioFocus gain failed");
		}
		
		return result;
	}
	
	/**
	 * abandon audio focus
	 * @return	true if abandon successfully
	 */
	public boolean abandonFocus()
	{
		boolean result = true;
		int res = audioManager.abandonAudioFocus(this);
		if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			result = true;
            Log.d("MusicIllust", "AudioService::AudioFocus abandoned");
        } else {
			result = false;
            Log.e("MusicIllust", "AudioService::AudioFocus abandon failed");
        }
		
		return result;
	}
	
	public void onFocusGain() {
		if (mediaPlayer == null) {
			// With no player, a focus gain only allocates one; nothing plays until a source is
			// prepared.
			initMediaPlayer();
		} else {
			playMedia();
		}
		
		Log.v("MusicIllust", "AudioService::AudioFocus gain");
	}
	
	public void onFocusDuck() {
		if (isMediaPlaying()) {
			mediaPlayer.setVolume(0.1f, 0.1f);
		}
		Log.v("MusicIllust", "AudioService::AudioFocus duck");
	}
	
	public void onFocusLoss(boolean canOverlap) {
		if (true == canOverlap) 
		{
			// The true path releases the player and clears the prepared flag, so playback needs
			// preparePlayMedia again; the false path only pauses and keeps the source.
			releaseMediaPlayer();
		}
		else 
		{
			pauseMedia();
		}
		
		Log.v("MusicIllust", "AudioService::AudioFocus loss");
	}



	@Override
	public void onAudioFocusChange(int focusChange) {
		switch(focusChange)
	    {
		    case AudioManager.AUDIOFOCUS_GAIN:
	            // resume playback
		    	onFocusGain();
	            break;
	        case AudioManager.AUDIOFOCUS_LOSS: 
	            // Lost focus for an unbounded amount of time: stop playback and release media player
	        	onFocusLoss(true);
	            break;
	        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: 
	            // Lost focus for a short time, but we have to stop
	            // playback. We don't release the media player because playback
	            // is likely to resume
	        	onFocusLoss(false);
	            break;
	        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
	            // Lost focus for a short time, but it's ok to keep playing
	            // at an attenuated level 
	        	onFocusDuck();
	            break;
	        // Transient gains are only logged; playback is not resumed here.
	        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
	        	Log.v("MusicIllust", "AudioService::AudioFocus gain transient");
	        	break;
	        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
	        	Log.v("MusicIllust", "AudioService::AudioFocus gain can duck");
	        	Log.v("AudioFocus", "focus gain can duck");
	        	break;
	    }
			
	}
}
