/*
 * Tests RASWrapper, an audio engine with its own looper thread, using a shadowed codec, extractor
 * and recorder. Tracks are loaded and decoded from fake raw PCM, playback and recording advance in
 * 8000-sample buffers per 250 ms period, and recordings are saved, reloaded, mixed to WAV and
 * encoded. Each test creates the engine and starts its audio thread first; afterwards it stops the
 * engine, checks that the thread ended and destroys the engine. Time on the audio thread passes
 * only when its looper is idled.
 */
package com.obtelin.audio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.os.Looper;

import java.io.*;
import java.nio.*;
import java.nio.file.*;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AudioDriver.Rate.class, AudioDriver.Record.class, AudioDriver.Params.class})
public class RASWrapperTest {
    RASWrapper ras = RASWrapper.instance();
    Looper audio;

    @Before
    public void start() {
        // The "audio/raw" decoder copies its input to its output unchanged through 8192-byte
        // buffers, so the decoded PCM equals the bytes given to the extractor.
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, o) -> o.put(in)));
        // Every recorded sample is 500.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] a, int offset, int size, boolean blocking) {
                Arrays.fill(a, offset, offset + size, (short) 500);
                return size;
            }
        });
        ras.setContext(RuntimeEnvironment.getApplication());
        ras.create();
        RASWrapper.rasCreate(ras.getSampleRate(), ras.getBufferSamples(), ras.getNumBuffers());
        startEngine();
    }

    /** Starts the engine and waits for its audio thread to wait in its loop. */
    void startEngine() {
        ras.startEngine();
        // Spins until a looper owned by the engine's AudioThread is found waiting, so the idle
        // below runs on a thread already parked in its loop.
        for (audio = null; audio == null; ) {
            for (Looper l : ShadowLooper.getAllLoopers()) if (l.getThread() instanceof RASWrapper.AudioThread && l.getThread().getState() == Thread.State.WAITING) audio = l;
        }
        shadowOf(audio).idle();
    }

    @After
    public void stop() {
        ras.stopEngine();
        // stopEngine must leave the audio thread finished before destroy is called.
        assertFalse(audio.getThread().isAlive());
        ras.destroy();
    }

    /** Loads and decodes 2 s of stereo samples of 1024; the extractor reports durationUs. */
    int load(long durationUs) {
        String path = "target/" + durationUs + ".m4a";
        // Stereo 16-bit PCM at 32000 Hz is 128000 bytes a second, so the 256000 bytes below are 2
        // s, or 64000 frames.
        MediaFormat f = MediaFormat.createAudioFormat("audio/raw", 32000, 2);
        f.setLong(MediaFormat.KEY_DURATION, durationUs);
        byte[] pcm = new byte[256000];
        // Only the high byte of each little-endian sample is set, to 4, which makes every sample 4
        // × 256 = 1024.
        for (int i = 1; i < pcm.length; i += 2) pcm[i] = 4;
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), f, pcm);
        // loadEncodedFile returns the byte size the reported duration implies: 2000000 us is 2000
        // ms at 128 bytes per ms, which gives 256000.
        assertEquals(durationUs * 128 / 1000, ras.loadEncodedFile(path));
        return ras.decodeAndLoadTrackData(100);
    }

    void periods(int n) {
        // One period is 250 ms, the time 8000 samples take at 32000 Hz.
        shadowOf(audio).idleFor(Duration.ofMillis(250L * n));
    }

    @Test
    public void initBuffersThenDecodeStopsAtEndAndFailsPastTrack() {
        assertEquals(32000, ras.getSampleRate());
        assertEquals(8000, ras.getBufferSamples());
        assertEquals(2, ras.getNumBuffers());
        assertEquals(256000, load(2000000));
        // Once the whole track is decoded, another call returns 0.
        assertEquals(0, ras.decodeAndLoadTrackData(100));
        // When the extractor reports 1 s but the track holds 2 s, decoding returns 0 rather than a
        // partial count.
        assertEquals(0, load(1000000));
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(16384, 16384, (in, o) -> o.put(in)));
        assertEquals(256000, load(3000000));  // outputs larger than the 8192-byte chunks
    }

    @Test
    public void stopRightAfterStartThenRestartKeepsTheLoop() throws Exception {
        ras.stopEngine();
        CountDownLatch begun = new CountDownLatch(1);  // holds the new audio thread at its first log line
        PrintStream log = ShadowLog.stream;
        // The replaced log stream parks the new audio thread at its first log line, so stopEngine
        // is called before that thread reaches its loop.
        ShadowLog.stream = new PrintStream(new ByteArrayOutputStream()) {
            @Override
            public void println(String line) {
                try {
                    if (Thread.currentThread() instanceof RASWrapper.AudioThread) begun.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        ras.startEngine();
        Thread stop = new Thread(ras::stopEngine);
        stop.start();
        Thread.sleep(200);
        begun.countDown();
        // stop must finish within 5 s of the thread being released; if it hangs, the loop below
        // quits the audio looper so the test fails instead of hanging.
        stop.join(5000);
        ShadowLog.stream = log;
        for (Looper l : ShadowLooper.getAllLoopers()) if (l.getThread() instanceof RASWrapper.AudioThread && stop.isAlive()) l.quit();
        assertFalse(stop.isAlive());
        startEngine();
        load(2000000);
        ras.startPlayback();
        periods(1);
        assertEquals(8000, ras.getPos());
        ras.stopPlayback();
    }

    @Test
    public void playSeekRecordSaveLoadMixEncode() throws Exception {
        load(2000000);
        ras.setMRVolume(0.5f);
        ras.setInGain(0);
        ras.startPlayback();
        periods(1);
        assertEquals(8000, ras.getPos());
        ras.setPos(1000);  // refills 2 buffers
        // 1000 plus the two refilled 8000-sample buffers gives 17000.
        assertEquals(17000, ras.getPos());
        ras.startRecord();
        periods(2);
        // Two more periods of recording add 16000.
        assertEquals(33000, ras.getPos());
        assertEquals(2000 / 32768f, ras.getRecordedLevel(), 1e-6);
        ShadowBuild.setModel("LG-F240S");
        ras.setInGain(0);
        periods(1);
        // The same gain setting gives a higher input level once the device model changes, so the
        // gain depends on Build.MODEL.
        assertEquals(2500 / 32768f, ras.getInLevel(), 1e-6);
        ras.stopRecord();
        assertFalse(ras.isPlaying() || ras.isRecording());
        // Stopping the recording puts the position back where recording began, at 17000.
        assertEquals(17000, ras.getPos());
        assertTrue(ras.wasRecorded() && ras.hasBeenChanged());
        String voice = "target/ras-voice.wav", mix = "target/ras-mix.wav";
        assertTrue(ras.saveRecord(voice));
        // Saving clears the changed flag.
        assertFalse(ras.hasBeenChanged());
        load(2000000);
        assertTrue(ras.loadRecord(voice) && ras.wasRecorded());
        assertTrue(ras.mixdown2WAV(mix));
        ShortBuffer m = ByteBuffer.wrap(Files.readAllBytes(Paths.get(mix))).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        // The WAV header is 44 bytes, or 22 shorts, and each frame is two shorts. Frame 16999 is
        // music only, 1024 at volume 0.5, which gives 512. Frame 17000 is the first recorded
        // frame, 512 plus 2000.
        assertEquals(512, m.get(22 + 2 * 16999));
        assertEquals(2512, m.get(22 + 2 * 17000));
        assertTrue(ras.encode2OGG());
        assertTrue(ras.loadMusic("target/ras-mix.ogg"));
        // The encoded 2 s mix loads back as 64000 frames.
        assertEquals(64000, ras.getLen());
    }

    @Test
    public void updateLyricsPacksLengthAndProgress() {
        String lrc = "[00:00.00]la\n[00:01.00]do re mi\n[00:02.00]end";
        RASWrapper.rasLoadLyrics(lrc);
        assertEquals(0, ras.updateLyrics(1500));  // 3 lines are no lyrics
        RASWrapper.rasLoadLyrics("[ar:x]\n" + lrc);
        // With the [ar:x] line there are 4 lines, packed into the high 16 bits. The low bits hold
        // 5000 at 1500 ms, halfway between the 00:01 and 00:02 tags.
        assertEquals((4 << 16) | 5000, ras.updateLyrics(1500));
    }
}
