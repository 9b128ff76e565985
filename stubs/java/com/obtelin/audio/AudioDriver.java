// Stand-in for the phone's audio driver where Robolectric has none (use both via @Config(shadows = ...)):
// Rate: the primary output's sample rate, which AudioManager.getProperty(PROPERTY_OUTPUT_SAMPLE_RATE) reports.
// Record: an AudioRecord's periodic position notifications once recording starts, one per notification period
// at the record's sample rate, on the listener's looper. It takes the place of Robolectric's ShadowAudioRecord
// (a final class), so it also keeps that one's min buffer size and reads from ShadowAudioRecord.setSource.
// Params: the driver takes a lone key=value pair in AudioManager.setParameters, as a phone does.
package com.obtelin.audio;

import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioSystem;
import android.os.Handler;

import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioSystem;
import org.robolectric.util.ReflectionHelpers;

/**
 * Groups three independent shadows; only Record keeps state, taking its period from
 * native_set_pos_update_period and its handler at native_start, so the period must be set before
 * start for ticks to run.
 */
public class AudioDriver {
    @Implements(value = AudioSystem.class, isInAndroidSdk = false)
    public static class Rate extends ShadowAudioSystem {
        @Implementation
        protected static int getPrimaryOutputSamplingRate() {
            // Fixed, unlike a phone's real output rate.
            return 48000;
        }
    }

    @Implements(AudioManager.class)
    public static class Params extends ShadowAudioManager {
        @Override
        @Implementation
        protected void setParameters(String keyValuePairs) {
            // Robolectric's ShadowAudioManager rejects a string that doesn't end in ';', where a
            // phone takes a lone pair.
            super.setParameters(keyValuePairs.endsWith(";") ? keyValuePairs : keyValuePairs + ";");
        }
    }

    @Implements(AudioRecord.class)
    public static class Record {
        @RealObject AudioRecord record;
        private int period;
        private Handler handler;
        private final Runnable tick = new Runnable() {
            @Override
            public void run() {
                handler.dispatchMessage(handler.obtainMessage(3 /* NATIVE_EVENT_NEW_POS */));
                handler.postDelayed(this, periodMillis());
            }
        };

        private long periodMillis() {
            return 1000L * period / record.getSampleRate();
        }

        @Implementation
        protected static int native_get_min_buff_size(int rate, int channels, int format) {
            return rate / 4 * 2 * channels;  // a quarter second of 16-bit frames
        }

        @Implementation
        protected int native_set_pos_update_period(int frames) {
            period = frames;
            return 0;
        }

        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            handler = ReflectionHelpers.getField(record, "mEventHandler");  // the listener's looper
            if (handler != null && period > 0) {
                handler.postDelayed(tick, periodMillis());
            }
            return 0;
        }

        @Implementation
        protected void native_stop() {
            if (handler != null) {
                handler.removeCallbacks(tick);
            }
        }

        @Implementation
        protected int native_read_in_short_array(short[] data, int offset, int size, boolean blocking) {
            AtomicReference<ShadowAudioRecord.AudioRecordSourceProvider> source =
                    ReflectionHelpers.getStaticField(ShadowAudioRecord.class, "audioRecordSourceProvider");
            return source.get().get(record).readInShortArray(data, offset, size, blocking);
        }
    }
}
