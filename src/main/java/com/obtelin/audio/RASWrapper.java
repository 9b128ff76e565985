/*
 * Bridges a native audio engine to Android's AudioRecord and AudioTrack: the Java side sizes the
 * streams, runs them on a looper thread and forwards each control call to static native methods.
 * The calls must come in order: setContext, then create, which sizes chunks and buffer counts,
 * then startEngine, whose thread builds the record and track, and only then the playback and
 * record calls. While audio runs, each periodic record notification on the looper thread reads one
 * mono chunk, hands it to the native side while recording, takes a stereo chunk back and writes it
 * to the track. The record, track, service and codec objects are static, so every instance shares
 * them until destroy releases them. Encoded tracks are decoded through the codec wrapper and
 * copied into native memory chunk by chunk.
 */
package com.obtelin.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obtelin.media.MediaCodecWrapper;

/**
 * Every constructor call overwrites INSTANCE, so instance() returns whichever object was built
 * last.
 */
public class RASWrapper 
{
	//############################//############################
	// properties
	static RASWrapper				INSTANCE		= null;
	//
	private	static Context 			context;
	/**
	 * Created by create() from the static context and used by the volume, focus, speaker and
	 * pass-thru methods, which must not run before create().
	 */
	private	static AudioService		audioService	= null;
	private static AudioTrack		audioTrack		= null;
	private	static AudioRecord		audioRecord 	= null;
	/**
	 * Replaced in initAudioEngine by an even count from 2 to 16; the same value sizes the record
	 * buffer, the track buffer and the pre-fill loop in setPos.
	 */
	private	static int				numAudioBuffers	= 8;
	private static boolean		    isFirst			= true;
	private static MediaCodecWrapper 	mediaCODEC		= null;
    
	// audio engine
	private int						audioBufferSamples	= 4096;
	/**
	 * The default value is only a placeholder; initAudioEngine sets the rate to 32000 before any
	 * stream is built.
	 */
	private int						audioSampleRate		= 44100;
    /**
     * Chunk lengths in frames, not bytes; initAudioEngine makes both equal, which lets the record
     * listener write the output chunk with the input count.
     */
    private int						audioInBufferSamples;
    private int						audioOutBufferSamples;

	// looper-thread
	private AudioManager 		audioManager	= null;
	private AudioThread			audioThread 	= null;
	/**
	 * Set in the looper thread's run() and published so stopEngine, on the calling thread, can
	 * quit that loop.
	 */
	private boolean				audioThreadRunning = true;
	private volatile Looper		audioLooper = null;
	/**
	 * Mono input chunk and interleaved stereo output chunk, allocated by the audio thread; the
	 * output holds twice as many shorts as frames.
	 */
	private short[]				bufferInput;
	private short[]				bufferOutput;
	
	// low latency evaluation
	private boolean				canNoiseCancel	= false;
	/**
	 * Stream type of the track, 0 until the audio thread sets it; startAudio and stopAudio map
	 * volumes between it and the music stream.
	 */
	private int					trackStream		= 0;
	
	/**
	 * Runs on the looper thread once per input chunk, because the period set in run() equals
	 * audioInBufferSamples.
	 */
	private AudioRecord.OnRecordPositionUpdateListener mRecordListener = new AudioRecord.OnRecordPositionUpdateListener() {
		public void onMarkerReached(AudioRecord recorder) {
		}

		public void onPeriodicNotification(AudioRecord recorder) {
			// The input is read on every notification so the record buffer keeps draining, yet it
			// reaches the native side only while recording.
			audioRecord.read(bufferInput, 0, audioInBufferSamples);
			if (RASWrapper.this.isRecording()) {
				rasProcessInput(bufferInput, audioInBufferSamples);
			}
			// A stereo chunk is written right after each input chunk, so output advances at the
			// pace of input; the write count is frames × 2 channels in shorts.
			rasProcessOutput(bufferOutput, audioInBufferSamples);
			audioTrack.write(bufferOutput, 0, audioInBufferSamples * 2);
		}
	};

    private AudioTrack.OnPlaybackPositionUpdateListener mPlaybackListener = new AudioTrack.OnPlaybackPositionUpdateListener() {
        public void onMarkerReached(AudioTrack track) {
        }
        @Override
        public void onPeriodicNotification(AudioTrack track) {
            rasProcessOutput(bufferOutput, audioOutBufferSamples);
            track.write(bufferOutput, 0, audioOutBufferSamples * 2);
        }
    };
	/**
	 * Native position saved by startRecord and restored by stopPlayback when a recording ends.
	 */
	private int						recordStartPos = 0;
	/**
	 * Reused for every decoded chunk; loadedDataSize is the byte offset in the native track where
	 * the next chunk goes.
	 */
	private byte[]					decodedData = new byte[8192];
	private int						loadedDataSize = 0;

	//############################//############################
	// statics
	static {
		// Loaded once when the class is initialised, so the static native methods are bound before
		// any of them is called.
		System.loadLibrary("ogg");
		System.loadLibrary("vorbis");
		System.loadLibrary("RAS");
	}

	//############################//############################
	// Singleton
	public static RASWrapper instance() {
		// Lazily creates the shared object on first use; later calls return the same one unless
		// the constructor runs again.
		if (null == INSTANCE) {
			INSTANCE = new RASWrapper();
		}
		return INSTANCE;
	}
	public RASWrapper() {
		INSTANCE = this; 
	}
	
	//############################//############################
	// audio service
	public void requestFocus() {
		audioService.requestFocus();
	}
	public float getVolume() {
		return audioService.getVolume();
	}
	public void setVolume(float volume) {
		audioService.setVolume(volume);
	}
	public void volumeUp() {
		audioService.volumeUp();
	}
	public void volumeDown() {
		audioService.volumeDown();
	}
	public void speakerOn(boolean switchOn) {
		audioService.setSpeakerOn(switchOn);
	}

	public void setPassThru(boolean enable) {
		audioService.setPassThru(enable);
	}
	
	//############################//############################
	// 
	public int getSampleRate() {
		return audioSampleRate;
	}
	public int getBufferSamples() {
		return audioBufferSamples;
	}
	public int getNumBuffers() {
		return numAudioBuffers;
	}
	
	private void initAudioEngine() 
	{
		// Needs the context from setContext; a call before that fails on the null context.
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		
		// what rate do we get?
		String rate = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        // The native output rate is only parsed and logged here, since the next step replaces it.
        audioSampleRate = Integer.parseInt(rate);
        Log.i("MusicIllust", "RASWrapper::audio native sample rate = " + audioSampleRate);
        
        // always run at 32kHz
		audioSampleRate = 32 * 1000;

		// getMinBufferSize gives bytes: the input value is divided by 2 bytes per sample and 1
		// channel, the output value by 2 bytes and 2 channels, so both become frame counts.
		audioInBufferSamples  = AudioRecord.getMinBufferSize(audioSampleRate, AudioFormat.CHANNEL_IN_MONO,  AudioFormat.ENCODING_PCM_16BIT) / 2 / 1;
        audioOutBufferSamples = AudioTrack.getMinBufferSize (audioSampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT) / 2 / 2;
        Log.i("MusicIllust", "RASWrapper::audio samples in/out = " + audioInBufferSamples + " / " + audioOutBufferSamples);

        // Both directions use the larger chunk so one notification step serves input and output
        // alike; for example 1024 in and 2048 out frames give 2048 for both.
        audioBufferSamples = Math.max(audioInBufferSamples, audioOutBufferSamples);
        audioInBufferSamples  = audioBufferSamples;
        audioOutBufferSamples = audioBufferSamples;
	
        // enough buffers for 320ms, 16 at most
        numAudioBuffers = 2;
        // At 32000 Hz the target is 10240 frames; with 2048-frame chunks the loop goes 2 → 4 (8192
        // frames) → 6 (12288), stopping at 6, and with 512-frame chunks it stops at 16 although
        // 8192 frames is still short.
        while (numAudioBuffers < 16 && audioBufferSamples * numAudioBuffers < (int) (audioSampleRate * 0.320)) {
        	numAudioBuffers += 2;
        }

        
        Log.i("MusicIllust", "RASWrapper::audio buffers = " + audioBufferSamples + " x " + numAudioBuffers + " @ " + audioSampleRate);
	}


	//############################//############################
	public void setContext(Context ctx) {
		context = ctx;
	}
	
	//############################//############################
	public void create() {
		// An existing service or codec is kept, while initAudioEngine runs again on every call and
		// re-derives chunk sizes and buffer counts.
		if (null == audioService) {
			audioService = new AudioService(context);
		}
		if (null == mediaCODEC) {
			mediaCODEC = new MediaCodecWrapper();
		}

		this.initAudioEngine();
	}
	
	public void destroy() {
		// Each object is released and set to null, so a later create and engine start build fresh
		// ones instead of reusing released objects.
		if (null != audioRecord) {
			audioRecord.release();
			audioRecord = null;
		}
		if (null != audioTrack) {
			audioTrack.release();
			audioTrack = null;
		}
		if (null != audioService) {
			audioService.release();
			audioService = null;
		}
		if (null != mediaCODEC) {
			mediaCODEC.release();
			mediaCODEC = null;
		}
	}
	
	//############################//############################
	// start / stop AudioThread instance
	public void startEngine() {
		// force-start thread
        if (null == audioThread) {
    		// A new thread is made only when none is held; stopEngine clears the field so the next
    		// startEngine gets a fresh thread.
    		audioThread = new AudioThread();
    		audioThread.setPriority(Thread.MAX_PRIORITY - 1);
        }

		// Thread.start throws IllegalThreadStateException on a thread already started, so
		// startEngine must not be called twice without stopEngine in between.
		audioThread.start();
		Log.d("MusicIllust", "RASWrapper::startEngine");
	}

	public void stopEngine() {
		if (null != audioThread) {
			// Quitting the looper lets run() return; without it, join() would wait forever. A thread
			// just started may not have prepared its looper yet, so that is awaited first.
			while (null == audioLooper && audioThread.isAlive()) {
				Thread.yield();
			}
			if (null != audioLooper) {
				audioLooper.quit();
			}
			Log.d("MusicIllust", "RASWrapper::looper quit.");

			try {
				// Returns once Looper.loop has ended and run() has logged its exit.
				audioThread.join();
			} catch (Exception e) {
				Log.e("MusicIllust", "RASWrapper::exception: " + e.toString());
			}
			// Cleared so the next startEngine builds a new thread and the yield loop waits for
			// that thread's looper.
			audioThread = null;
			audioLooper = null;
		}
		
		Log.w("MusicIllust", "RASWrapper::stopEngine");
	}

	/**
	 * Needs the audio thread to have built the record, track and buffers and set canNoiseCancel.
	 */
	public void startAudio() {
		// start audio streams
		if (canNoiseCancel) {
			// Call mode is used only with noise cancelling; the speaker stays on unless a wired
			// headset is plugged in.
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			audioManager.setSpeakerphoneOn(!audioManager.isWiredHeadsetOn());
			// carry the music volume over to the track stream
			audioManager.setStreamVolume(trackStream,
					audioManager.getStreamMaxVolume(trackStream) *
					audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / 
					audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		}
		// Low cut on the input follows the noise-cancel decision, both when it is on and when it
		// is off.
		rasSetInputLowCut(canNoiseCancel);

		 audioTrack.play();
		 audioRecord.startRecording();
		 
		 // initial read
		 audioRecord.read(bufferInput, 0, audioInBufferSamples * 1);
	}

	/**
	 * Stops both streams; the native engine state is left to the caller.
	 */
	public void stopAudio() {
		audioTrack.stop();
		audioRecord.stop();
		
		// restore general volume...
		if (canNoiseCancel) {
			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.setSpeakerphoneOn(!audioManager.isWiredHeadsetOn());
			// Maps the track stream level back to the music stream, the inverse of startAudio; for
			// example 3 of 5 on the call stream becomes 15 × 3 / 5 = 9 of 15.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) *
					audioManager.getStreamVolume(trackStream) /
					audioManager.getStreamMaxVolume(trackStream), 0);			
		}
	}
	
	public void startPlayback() {
		// The native engine is put into play with its output cleared before the Android streams
		// start pulling and pushing chunks.
		rasPlay(true);
		
		this.startAudio();
	}

	public void stopPlayback() {
		this.stopAudio();
		
		// A recording is closed first and the position goes back to where startRecord saved it, so
		// the next playback starts from the recording's start.
		if (this.isRecording()) {
			this.rasStopRecord();
			this.rasStop();
			this.rasSetPos(recordStartPos);
		} else {
			this.rasStop();
		}
	}

	public boolean isPlaying() {
		return this.rasIsPlaying();
	}
	
	//
	public void startRecord() {
		// The saved position must come before rasStartRecord so stopPlayback can return to the
		// point where the take began.
		recordStartPos = this.rasGetPos();	// position restored when recording stops
		this.rasStartRecord();

		// If playback already runs it continues unbroken; otherwise recording starts playback so
		// chunks flow.
		if (!this.rasIsPlaying()) {
			this.startPlayback();
		}
		
	}

	public void stopRecord() {
		this.stopPlayback();
	}

	public boolean isRecording() {
		return this.rasIsRecording();
	}
	
	public boolean wasRecorded() {
		return this.rasWasRecorded(); 
	}

	public boolean hasBeenChanged() {
		return this.rasHasBeenChanged();
	}

	public boolean isGuided() {
		return this.rasIsGuided();
	}

	//############################//############################
	// static native methods...
	public static native boolean 	rasCreate(int rate, int buffers, int numOfBuffers);
	public static native void 		rasDestroy();
	public static native void 		rasStop();
	public static native void		rasPlay(boolean clearOutput);
	public static native void 		rasSetPos(int samplePos);
	public static native int 		rasGetPos();
	public static native int 		rasGetLen();
	public static native float 		rasGetRecordedLevel();
	public static native float 		rasGetInLevel();
	public static native void 		rasProcessAudio();
	public static native void 		rasProcessInput(short[] buffer, int samples);
	public static native void 		rasProcessOutput(short[] buffer, int samples);

	public static native void 		rasStartRecord();
	public static native void 		rasStopRecord();
	public static native boolean 	rasLoadRecord(String filePath);
	public static native boolean 	rasWasRecorded();
	public static native boolean 	rasSaveRecord(String recordName);
	public static native boolean 	rasEncode2OGG();
	public static native boolean 	rasMixdown2WAV(String mixedName);
	
    public static native boolean 	rasPrepareLoadTrack(int totalSize);
	public static native boolean 	rasLoadTrackData(int offset, byte[] data, int dataSize);
	public static native boolean 	rasLoadLyrics(String lyrics);
	public static native boolean 	rasLoadMusic(String musicName);
	public static native void 		rasUnloadLyrics();
	public static native void 		rasUnloadMusic();
	
	public static native void 		rasSetMRVol(float vol);
	public static native void 		rasSetGuideVol(float vol);
	public static native void 		rasSetMyVocalVol(float vol);
	public static native void 		rasSetEchoVol(float vol);
	public static native void		rasSetInGain(int gain);
	public static native void 		rasSetInputLowCut(boolean lowCut);
	public static native void 		rasSetPitchShift(float pitch, float formant, float mix);
	public static native void 		rasSetReverb(float wetness, float damping, float reverbMix, float dryMix);
	public static native void 		rasSetEcho2Vocal(boolean echo2vocal);
	public static native boolean 	rasIsGuided();
    public static native boolean	rasIsRecording();
    public static native boolean	rasIsPlaying();
    public static native boolean	rasHasBeenChanged();

	//
	public boolean isLyrics() { return this.rasGetNumLyrics() > 3; }
	
	//############################//############################
	// levels, gain and mix settings
	public float	getRecordedLevel() { return this.rasGetRecordedLevel(); }
	public float	getInLevel() { return this.rasGetInLevel(); }
	public void		setInGain(int gain) 
	{ 
		// Zero selects the default gain of 4, or 5 on devices whose model name has the prefix
		// checked below; any other value goes through unchanged.
		if (0 == gain) {
			gain = 4;
	        if (Build.MODEL.startsWith("LG-F240")) {
				gain = 5;
	        }
		}
		this.rasSetInGain(gain); 
	}
	
	public void 	setMRVolume(float vol) { this.rasSetMRVol(vol); }
	public void 	setGuideVolume(float vol) { this.rasSetGuideVol(vol); }
	public void 	setMyVocalVolume(float vol) { this.rasSetMyVocalVol(vol); }
	public void 	setEchoVolume(float vol) { this.rasSetEchoVol(vol); }
	public void 	setPitchShift(float pitch, float formant, float mix) { this.rasSetPitchShift(pitch, formant, mix); }
	public void 	setReverb(float wetness, float damping, float reverbMix, float dryMix) { this.rasSetReverb(wetness, damping, reverbMix, dryMix); }
	public void 	setEcho2Vocal(boolean echo2vocal) { this.rasSetEcho2Vocal(echo2vocal); }
	
    /**
     * Length and position are in samples, as the samplePos parameter of rasSetPos shows.
     */
    public int getLen() {
    	return rasGetLen();
    }

    public int getPos() {
    	return rasGetPos();
    }

    public void setPos(int pos) {
    	// Seeking is ignored while recording, so the recorded take stays aligned with its start
    	// position.
    	if (this.isRecording()) {
    		return;
    	}
    	
    	// save current state 
    	boolean isPlaying = RASWrapper.this.rasIsPlaying();
    	audioTrack.stop();
		audioRecord.stop();
		RASWrapper.this.rasStop();
    	RASWrapper.this.rasSetPos(pos);
		if (isPlaying) { 	// if it was playing
			// pre-fill the output buffers
	    	RASWrapper.this.rasPlay(true);
			// Writes numAudioBuffers chunks, which fills the track buffer sized in run() exactly;
			// with 6 buffers of 2048 frames that is 6 writes of 4096 shorts before the track
			// starts.
			for(int i = 0; i < audioOutBufferSamples * numAudioBuffers; i += audioOutBufferSamples) {
				RASWrapper.this.rasProcessAudio();
				RASWrapper.this.rasProcessOutput(bufferOutput, audioOutBufferSamples);
				audioTrack.write(bufferOutput, 0, audioOutBufferSamples * 2);
			}
			// restart here!
			this.startAudio();
		}    	
    }

    //############################//############################
    // wrapper implementations...
    public boolean loadMusic(String fpath) 
    {
    	return rasLoadMusic(fpath);
    }
    public void unloadMusic() 
    {
    	rasUnloadMusic();
    }
    /**
     * A positive result from the codec wrapper is taken as the total size handed to native
     * preparation; if preparation fails the result becomes -1, and zero or negative results pass
     * through unchanged.
     */
    public int loadEncodedFile(String fpath) 
    {
    	Log.i("MusicIllust", "RASWrapper::loadEncodedFile() : " + fpath);
    	int ret = mediaCODEC.loadEncodedFile(fpath);
    	if (ret > 0) {
    		if (this.prepareLoadTrack(ret)) {
    			// Resets the write offset so the decode loop copies the new track from byte 0.
    			loadedDataSize = 0; // initialize for safety
    		} else {
    			ret = -1;
    		}
    	}
    	return ret;
    }
    /**
     * Copies at most loops decoded chunks into the native track per call and returns the bytes
     * copied in this call, so the caller can repeat until 0 comes back.
     */
    public int decodeAndLoadTrackData(int loops) 
    {
    	int ret = 0;
    	int size = 0;
    	// Example: with loops = 3 and chunks of 8192, 8192 and then none, the result is 16384 and
    	// loadedDataSize grows by 16384; a failed native copy returns 0 even if earlier chunks
    	// went in.
    	while (loops-- > 0) {
    		size = mediaCODEC.getDecodedData(decodedData);
        	if (size > 0) {
            	if (loadTrackData(loadedDataSize, decodedData, size)) {
            		ret += size;			
            		loadedDataSize += size;
            	} else {
            		ret = 0;
            		Log.e("MusicIllust", "RASWrapper::loadTrackData() => failed");
            		break;
            	}
        	} else {
        		// no more decoded data
        		break;
        	}
    	}
    	return ret;
    }
    
    // private
    private boolean prepareLoadTrack(int totalSize)
    {
    	return rasPrepareLoadTrack(totalSize); 
    }
    private boolean loadTrackData(int offset, byte[] data, int size)
    {
    	return rasLoadTrackData(offset, data, size); 
    }

    public boolean loadRecord(String fpath) 
    {
    	return rasLoadRecord(fpath);
    }
    public boolean saveRecord(String fpath) 
    {
    	return rasSaveRecord(fpath);
    }
    public boolean mixdown2WAV(String fpath) 
    {
    	return rasMixdown2WAV(fpath); 
    }

    public boolean encode2OGG() 
    {
    	return rasEncode2OGG();
    }

    /**
     * Returns 0 when there are no lyrics; otherwise the lyric clock is set to posMSec and the
     * current phrase's progress is packed into one int.
     */
    public int updateLyrics(int posMSec) 
    {
    	if (isLyrics()) {
    		rasSetLyricTime(posMSec);
    		int curPhrase = rasGetCurLyricPhrase();
    		rasGetLyricPhraseText(curPhrase);
    		String curLyricText = rasGetCurLyricPhraseProgressText();
    		float curLyricProgress = rasGetCurLyricProgress();	// 0.0 .. 1.0f
    		if (null == curLyricText) {
    			curLyricText = "";
    		}
    		// Text length goes in the upper 16 bits and progress × 10000 in the lower ones; for
    		// example length 5 and progress 0.25 give (5 << 16) | 2500 = 330180, and progress up
    		// to 1.0 gives at most 10000, which fits in 16 bits.
    		return (((curLyricText.length() << 16)) | ((int) (10000.0f * curLyricProgress)));
    	}
    	return 0;
    }

    public static native int rasGetNumLyrics();
    public static native int rasGetNumLyricPhrases();
    //
    public static native int rasSetLyricTime(int posMSec);
    public static native int 		rasGetCurLyricPhrase();
    public static native String 	rasGetLyricPhraseText(int phraseIndex);
    public static native float 	rasGetCurLyricProgress();
    public static native String 	rasGetCurLyricPhraseProgressText();
    
	
	//############################//############################
	// looper thread
	public class AudioThread extends Thread {
		/**
		 * Builds the streams on this thread and then blocks in Looper.loop, so that the record
		 * notifications set up here run on this thread until stopEngine quits the looper.
		 */
		public void run()
		{
			Log.d("MusicIllust", "RASWrapper::AudioThread begin");
			Looper.prepare();

			// Published before anything else in run() so stopEngine can quit the loop even while
			// the streams are still being set up.
			audioLooper = Looper.myLooper();
			// Sized from the chunk lengths that create() computed, so create must have run before
			// the engine starts.
			bufferInput  = new short[audioInBufferSamples * 1];
			bufferOutput = new short[audioOutBufferSamples * 2];
			
	        // check if we can noise-cancel the repro...
			canNoiseCancel = NoiseSuppressor.isAvailable(); 

			// models on which noise cancel is ignored
			if ((Build.MODEL.startsWith("IM-A900")
			  || (Build.MODEL.startsWith("LG-F320"))
			  || (Build.MODEL.startsWith("LG-D80")))
			   ) {									
				Log.w("MusicIllust", "RASWrapper:: forced to ignore noise cancel : " + Build.MODEL);
				canNoiseCancel = false;
			}
			
	        // With noise cancelling the voice-communication source and call stream are used,
	        // otherwise voice recognition and music; a record or track kept from an earlier start
	        // keeps the source or stream it was built with.
	        int recorderSource = canNoiseCancel ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.VOICE_RECOGNITION;
	        trackStream = canNoiseCancel ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
	        
	        if (null == audioRecord) {
	        	// The size is in bytes: frames × 2 bytes × 1 channel × buffers; for example,
	        	// 2048 × 2 × 6 = 24576.
	        	audioRecord = new AudioRecord(recorderSource,
	        							  audioSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
	        							  audioInBufferSamples * 2 * 1 * numAudioBuffers);
		    }
	        // The period is one input chunk in frames, so each notification has exactly one full
	        // buffer ready to read. Notifications go to this thread's looper, also for a record kept
	        // from an earlier engine start.
	        audioRecord.setPositionNotificationPeriod(audioInBufferSamples);
	        audioRecord.setRecordPositionUpdateListener(mRecordListener, new Handler(audioLooper));
	        if (null == audioTrack) {
	        	// Buffer size in bytes is frames × 2 bytes × 2 channels × buffers, for example
	        	// 2048 × 2 × 2 × 6 = 49152.
	        	audioTrack = new AudioTrack(trackStream, audioSampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,
		        						audioOutBufferSamples * 2 * 2 * numAudioBuffers, AudioTrack.MODE_STREAM);
	        }
	        
			// enable the available input effects
			if (NoiseSuppressor.isAvailable()) {
			    // Each input effect is attached to the record's audio session, so it acts only on
			    // this record and only when the platform reports it as available.
			    NoiseSuppressor ns = NoiseSuppressor.create(audioRecord.getAudioSessionId());
			    ns.setEnabled(true);
			    Log.i("MusicIllust", "RASWrapper::NoiseSuppressor is SUPPORTED!!! : " + (ns.getEnabled() ? "ENABLED" : "disabled"));
			}
			audioManager.setParameters("noise_suppression=auto");
			
			if (AcousticEchoCanceler.isAvailable()) {
			    AcousticEchoCanceler aec = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
			    aec.setEnabled(true);
			    Log.i("MusicIllust", "RASWrapper::AcousticEchoCanceler is SUPPORTED!!! : " + (aec.getEnabled() ? "ENABLED" : "disabled"));
			}

			if (AutomaticGainControl.isAvailable()) {
			    AutomaticGainControl agc = AutomaticGainControl.create(audioRecord.getAudioSessionId());
			    agc.setEnabled(true);
			    Log.i("MusicIllust", "RASWrapper::AutomaticGainControl is SUPPORTED!!! : " + (agc.getEnabled() ? "ENABLED" : "disabled"));
			}
			
			Log.d("MusicIllust", "RASWrapper::AudioThread goes into loop...");
			// Blocks here dispatching record notifications until the looper is quit.
			Looper.loop();
			Log.d("MusicIllust", "RASWrapper::AudioThread end");
		}
	}

}
