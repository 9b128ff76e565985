/*
 * Runs the audio library end to end under Robolectric on real files. It makes a tone and a tagged
 * song with the sox and oggenc tools, fills a media store, and wires the shadows for extraction,
 * decoding, playback and the microphone. It then searches the store and drives the engine through
 * load, play, seek, record, save, mixdown and lyrics. Last, it plays the song through AudioService
 * with focus changes. The engine runs on its own audio thread whose looper is advanced by hand, so
 * every timed step is an idle call on that looper.
 */
package com.obtelin.audio;

import static android.os.Looper.getMainLooper;
import static com.obtelin.audio.RASWrapper.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.os.Looper;
import android.provider.MediaStore.Audio;

import com.obtelin.media.MediaProvider;
import com.obtelin.media.MediaStoreWrapper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

// The host's part (mvn -q test -Dtest=ObtelinExample); it leaves mix.wav and mix.ogg in target/obtelin/.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AudioDriver.Rate.class, AudioDriver.Record.class, AudioDriver.Params.class})
public class ObtelinExample {
    // Absolute, so the paths stored in the media store and passed to the tools do not depend on a
    // working directory.
    static final String DIR = new File("target/obtelin").getAbsolutePath();

    static void out(String what, Object result) {
        System.out.println(what + " -> " + result);
    }

    static void run(String... cmd) throws Exception {
        // Blocks until the tool exits. The exit code is ignored, so a tool that fails shows up
        // only later as a missing or empty file, while a tool not on the path makes start throw.
        new ProcessBuilder(cmd).inheritIO().start().waitFor();
    }

    @Test
    public void host() throws Exception {
        // The phone's files: a 2 s tone (WAV: the encoded file) and a tagged OGG song with LRC lyrics.
        new File(DIR).mkdirs();
        String wav = DIR + "/tone.wav", ogg = DIR + "/song.ogg";
        String lrc = "[ti:Tone Song]\n[00:00.00]la la la\n[00:00.50]do re mi fa\n[00:01.00]so la ti\n[00:01.50]do";
        run("sox", "-n", "-r", "32000", "-c", "2", "-b", "16", wav, "synth", "2", "sine", "440", "vol", "0.3");
        // The headerless PCM copy feeds the extractor shadow below, which hands it out as the
        // decoded track of tone.wav.
        run("sox", wav, DIR + "/tone.raw");
        run("oggenc", "-Q", "-t", "Tone Song", "-a", "The Sines", "-c", "LYRICS=" + lrc, "-o", ogg, wav);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AudioManager am = activity.getSystemService(AudioManager.class);

        // The phone's media store as its scanner filled it, its media framework and its microphone.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        ContentResolver cr = activity.getContentResolver();
        ContentValues v = new ContentValues();
        v.put("album_art", DIR + "/tones.jpg");
        // The id of the album row, parsed from the returned URI, links each media row to the row
        // that holds album_art.
        long album = ContentUris.parseId(cr.insert(Audio.Albums.EXTERNAL_CONTENT_URI, v));
        for (String s : new String[] {ogg + "|Tone Song|The Sines|1", wav + "|Mr. Blue Sky|Band|1", "news.ogg|Blue News|Radio|0"}) {
            // split takes a regex, so the bar is escaped. Each entry gives the path, title, artist
            // and is_music, in the column order used below.
            String[] f = s.split("\\|");
            v = new ContentValues();
            for (int i = 0; i < 4; i++) v.put(new String[] {"_data", "title", "artist", "is_music"}[i], f[i]);
            v.put("album_id", album);
            cr.insert(Audio.Media.EXTERNAL_CONTENT_URI, v);
        }
        byte[] pcm = Files.readAllBytes(new File(DIR, "tone.raw").toPath());
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 32000, 2);
        // Duration in microseconds, at 4 bytes per stereo 16-bit frame: the 2 s tone at 32000 Hz
        // is 256000 bytes, which is 64000 frames, which is 2000000 µs.
        format.setLong(MediaFormat.KEY_DURATION, pcm.length / 4 * 1000000L / 32000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(wav), format, pcm);
        // The decoder copies each input buffer to its output unchanged, so the decoded data equals
        // the raw PCM.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, new ShadowMediaCodec.CodecConfig(8192, 8192, (in, o) -> o.put(in)));
        // The song gets a 2000 ms duration and no preparation delay, matching the 2 s tone.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ogg), new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Every read is filled completely, so recording never comes up short, and t carries the
        // phase across reads.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int t;
            @Override
            public int readInShortArray(short[] a, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) a[offset + i] = (short) (2000 * Math.sin(t++ * Math.PI / 24));  // 667 Hz
                return size;
            }
        });

        MediaStoreWrapper store = MediaStoreWrapper.instance();
        store.setContext(activity);
        // Each getNumMedia call searches, and its count bounds the indices read next; the empty
        // string is searched too.
        for (String find : new String[] {"blue sky", "thesines", ""}) {
            for (int i = 0, n = store.getNumMedia(find); i < n; i++) {
                out("search '" + find + "' " + i, store.getMediaTitle(i) + " / " + store.getMediaArtist(i) + " / " + store.getMediaFile(i));
            }
        }
        // Called only for its effect: it makes index 0 refer to the tone song for the lyrics and
        // thumbnail reads that follow.
        store.getNumMedia("tone song");
        String lyrics = store.getMediaLyrics(0);
        out("lyrics tag", lyrics.replace("\n", " | "));
        out("album art", store.getMediaThumbnail(0));

        RASWrapper ras = RASWrapper.instance();
        ras.setContext(activity);
        ras.create();
        int rate = ras.getSampleRate(), samples = ras.getBufferSamples(), buffers = ras.getNumBuffers();
        out("rasCreate(" + rate + ", " + samples + ", " + buffers + ")", rasCreate(rate, samples, buffers));
        ras.startEngine();
        Looper audio = null;  // the engine's audio thread, once it waits in its loop
        // Spins without sleeping until the engine's audio thread has its looper waiting for
        // messages; from then on, that looper is driven by hand.
        while (audio == null) {
            for (Looper l : ShadowLooper.getAllLoopers()) if (l.getThread() instanceof RASWrapper.AudioThread && l.getThread().getState() == Thread.State.WAITING) audio = l;
        }
        shadowOf(audio).idle();
        out("loadMusic(song.ogg)", ras.loadMusic(ogg) + ", frames " + ras.getLen());
        int total = ras.loadEncodedFile(wav), loaded = 0, got;
        while ((got = ras.decodeAndLoadTrackData(4)) > 0) loaded += got;
        out("loadEncodedFile(tone.wav)", total + " bytes, decoded " + loaded + ", frames " + ras.getLen());
        ras.setInGain(0);
        ras.setMRVolume(0.5f);
        ras.setGuideVolume(0.3f);
        ras.startPlayback();
        // Advances only the audio looper's clock, so the engine's periodic work runs without real
        // waiting.
        shadowOf(audio).idleFor(Duration.ofMillis(250));
        out("guided, play 1 period", ras.isGuided() + ", playing " + ras.isPlaying() + ", pos " + ras.getPos());
        ras.setPos(4000);
        out("setPos(4000)", "pos " + ras.getPos() + " (output buffers refilled)");
        ras.startRecord();
        shadowOf(audio).idleFor(Duration.ofMillis(750));
        out("record 3 periods", "pos " + ras.getPos() + ", levels in " + ras.getInLevel() + " recorded " + ras.getRecordedLevel());
        ras.stopRecord();
        out("stopRecord", "playing " + ras.isPlaying() + ", pos " + ras.getPos() + ", recorded " + ras.wasRecorded() + ", changed " + ras.hasBeenChanged());
        out("saveRecord, changed, loadRecord", ras.saveRecord(DIR + "/voice.wav") + ", " + ras.hasBeenChanged() + ", " + ras.loadRecord(DIR + "/voice.wav"));
        out("mixdown2WAV, encode2OGG", ras.mixdown2WAV(DIR + "/mix.wav") + ", " + ras.encode2OGG() + ": " + DIR + "/mix.wav, mix.ogg");
        out("rasLoadLyrics", rasLoadLyrics(lyrics) + ", lines " + rasGetNumLyrics() + ", phrases " + rasGetNumLyricPhrases());
        for (int ms : new int[] {250, 800, 1600}) {
            int c = ras.updateLyrics(ms);
            out("updateLyrics(" + ms + ")", rasGetLyricPhraseText(rasGetCurLyricPhrase()) + ", sung '"
                    + rasGetCurLyricPhraseProgressText() + "' = " + (c >> 16) + " chars, progress " + (c & 0xffff) / 1e4);
        }
        ras.setVolume(0.5f);
        float half = ras.getVolume();
        ras.volumeUp();
        ras.speakerOn(true);
        out("setVolume(0.5), volumeUp, speakerOn", half + ", " + ras.getVolume() + ", " + am.isSpeakerphoneOn());
        ras.stopEngine();
        out("stopEngine", "audio thread alive " + audio.getThread().isAlive());
        ras.destroy();

        AudioService media = new AudioService(activity);
        ShadowLooper main = shadowOf(getMainLooper());
        media.preparePlayMedia(ogg, mp -> out("onPrepared", "song.ogg"));
        // Lets the prepare step finish on the main looper so that the onPrepared callback runs
        // before playMedia.
        main.idle();
        out("playMedia", media.playMedia());
        // Advances the main clock by 600 ms so the shadow player's position moves.
        main.idleFor(Duration.ofMillis(600));
        out("pos / len", media.getMediaCurPos() + " / " + media.getMediaLen() + " ms, looping " + media.isMediaLooping());
        media.setMediaLooping(false);
        media.setMediaCurPos(1500);
        main.idle();
        media.volumeDown();
        out("seek 1500, no looping, volumeDown", media.getMediaCurPos() + " ms, " + media.isMediaLooping() + ", " + media.getVolume());
        media.pauseMedia();
        am.setWiredHeadsetOn(true);
        out("pauseMedia, headset", "playing " + media.isMediaPlaying() + ", headset " + media.isHeadsetConnected());
        media.playMedia();
        for (int change : new int[] {-3, -2, 1, 2, -1}) {  // duck, transient loss, gain, transient gain, loss
            // Calls the listener of the most recent focus request directly with each focus code.
            // The player is checked for null before use, since the service may have released it.
            shadowOf(am).getLastAudioFocusRequest().listener.onAudioFocusChange(change);
            out("focus change " + change, media.mediaPlayer == null ? "player released"
                    : "playing " + media.isMediaPlaying() + ", volume " + shadowOf(media.mediaPlayer).getLeftVolume());
        }
        media.release();
    }
}
