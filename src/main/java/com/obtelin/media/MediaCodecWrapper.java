/*
 * loadEncodedFile opens a file with MediaExtractor, picks its first track that has a sample rate,
 * starts a MediaCodec decoder for it and returns an estimated 16-bit PCM byte size. getDecodedData
 * is then called repeatedly. Each call pulls decoded output and feeds more compressed samples
 * until both end flags are set. A single process-wide instance is kept in INSTANCE. release frees
 * the codec and extractor, and loadEncodedFile resets all per-stream state, so the object can be
 * reused for another file.
 */
package com.obtelin.media;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;

import lombok.SneakyThrows;

/**
 * Decodes the audio track of a file into raw output buffers, one buffer per getDecodedData call,
 * or as much of it as the caller's array holds.
 * The input and output end flags show how far the stream has gone.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MediaCodecWrapper
{
    /**
     * Set by every constructor call, so the newest instance replaces the previous one; instance()
     * only constructs when none exists.
     */
    static MediaCodecWrapper INSTANCE = null;

    private       MediaExtractor  mediaExtractor   = null;
    private       MediaCodec      mediaCodec       = null;
    /**
     * inputEnded is set once the extractor has no samples left and END_OF_STREAM has been queued;
     * outputEnded is set when a fully handed-out output buffer carries that flag.
     */
    private       boolean         inputEnded;
    private       boolean         outputEnded;
    /**
     * Indexed by the numbers the dequeue calls return; the output array is refetched on
     * INFO_OUTPUT_BUFFERS_CHANGED.
     */
    private       ByteBuffer[]    codecInputBuffers;
    private       ByteBuffer[]    codecOutputBuffers;
    /**
     * Reused across dequeue calls; its size field is decremented as a pending buffer is handed
     * out, so it also holds the remaining byte count.
     */
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * An output buffer larger than the caller's array, handed out over several calls; -1 if none.
     */
    private       int             pendingOutputBuffer = -1;


    public MediaCodecWrapper() {
        MediaCodecWrapper.INSTANCE = this;
    }
    
    public static MediaCodecWrapper instance() {
        if (MediaCodecWrapper.INSTANCE == null) {
            MediaCodecWrapper.INSTANCE = new MediaCodecWrapper();
        }
        return MediaCodecWrapper.INSTANCE;
    }

    /**
     * The codec is flushed and stopped before release, and both references are nulled, so a second
     * call does nothing.
     */
    public void release() {
        if (mediaCodec != null) {
            mediaCodec.flush();
            mediaCodec.stop();
            mediaCodec.release();
            mediaCodec = null;
        }
        if (mediaExtractor != null) {
            mediaExtractor.release();
            mediaExtractor = null;
        }
    }
    
    public boolean isInputEnded() {
        return inputEnded;
    }

    public boolean isOutputEnded() {
        return outputEnded;
    }

    @SneakyThrows
    public int loadEncodedFile(String fpath) {
        Log.i("MusicIllust", "MediaCodecWrapper::loadEncodedFile() : " + fpath);   
        int total_size = 0;
        
        // Reset so a new file starts with no end flags and no pending buffer left from the
        // previous one.
        inputEnded = false;
        outputEnded = false;
        pendingOutputBuffer = -1;

        if (mediaExtractor != null) {
            mediaExtractor.release();
        }
        mediaExtractor = new MediaExtractor();
        mediaExtractor.setDataSource(fpath);

        MediaFormat format = null;
        int audio_track = -1;
        Log.d("MusicIllust", "MediaCodecWrapper::Number of tracks: " + mediaExtractor.getTrackCount());

        // A track counts as audio if its format has a sample rate; the first such track wins, and
        // format is left pointing at it.
        for (int i = 0; i < mediaExtractor.getTrackCount(); ++i) {
            Log.d("MusicIllust", "MediaCodecWrapper::Track index " + i);
            format = mediaExtractor.getTrackFormat(i);
            Log.d("MusicIllust", "MediaCodecWrapper::Track format: " + format);
            
            if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                audio_track = i;
                break;
            }
            Log.d("MusicIllust", "MediaCodecWrapper::Skipping track " + i + ", not audio");
        }

        // Returns 0 with no codec created.
        if (audio_track < 0) {
            Log.w("MusicIllust", "MediaCodecWrapper::No audio track found");
            return total_size;
        } 

        mediaExtractor.selectTrack(audio_track);

        String mime_type      = format.getString(MediaFormat.KEY_MIME);
        int  num_channels     = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        int  sample_rate      = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        long duration_usec    = format.getLong(MediaFormat.KEY_DURATION);

        // Estimated decoded size at 2 bytes per sample per channel, computed in long because
        // duration_usec is long. For example, stereo at 44100 Hz for 3,000,000 us gives
        // 2*2*3000000*44100/1000000 = 529,200 bytes.
        total_size = (int) (num_channels * 2 * duration_usec * sample_rate / 1000000);    // 2 bytes/sample

        Log.d("MusicIllust", "MediaCodecWrapper::Mime type: " + mime_type);
        Log.d("MusicIllust", "MediaCodecWrapper::Channels: " + num_channels);
        Log.d("MusicIllust", "MediaCodecWrapper::Sample rate: " + sample_rate);
        Log.d("MusicIllust", "MediaCodecWrapper::Total size: " + total_size);

        if (num_channels < 1 || num_channels > 2) {
            Log.w("MusicIllust", "MediaCodecWrapper::Audio must be mono or stereo");
            total_size = 0;
        } else {
            // A codec left from an earlier load is shut down before a decoder for this MIME type
            // is created.
            if (mediaCodec != null) {
                mediaCodec.flush();
                mediaCodec.stop();
                mediaCodec.release();
            }

            mediaCodec = MediaCodec.createDecoderByType(mime_type);
            mediaCodec.configure(format, null, null, 0);
            mediaCodec.start();

            // The buffer arrays are only valid after start(), hence the order.
            codecInputBuffers  = mediaCodec.getInputBuffers();
            codecOutputBuffers = mediaCodec.getOutputBuffers();
        }

        return total_size;
    }

    /**
     * Output is drained before input is queued, so a pending buffer is handed out before more data
     * is fed. The loop ends as soon as a call yields bytes, so 0 is returned only after both input
     * and output have ended.
     */
    public int getDecodedData(byte[] decoded) {
        int size = 0;
        
        // Continue processing data until we have some output ready
        while (size == 0 && !(isInputEnded() && isOutputEnded()) ) {
            size = dequeueDecodedAudio(decoded);
            
            if (isInputEnded() == false) {
                enqueueEncodedAudio();
            }
        }
        
        return size;
    }

    private void enqueueEncodedAudio() {
        // A timeout of -1 waits until an input buffer is free.
        final int inputBufIndex = mediaCodec.dequeueInputBuffer(-1);
        if (inputBufIndex >= 0) {
            ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];

            int sampleSize = mediaExtractor.readSampleData(dstBuf, 0);
            long presentationTimeUs = 0;

            // readSampleData returns a negative value when no samples remain; an empty buffer
            // flagged END_OF_STREAM is then queued, and the extractor is not advanced again.
            if (sampleSize < 0) {
                Log.v("MusicIllust", "MediaCodecWrapper::END INPUT");
                inputEnded = true;
                sampleSize = 0;
            } else {
                presentationTimeUs = mediaExtractor.getSampleTime();
            }

            mediaCodec.queueInputBuffer(
                    inputBufIndex,
                    0,
                    sampleSize,
                    presentationTimeUs,
                    inputEnded ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

            if (!inputEnded) {
                mediaExtractor.advance();
            }
        } else {
            Log.d("MusicIllust", "MediaCodecWrapper::No encoded data available to read yet");
        }
    }

    private int dequeueDecodedAudio(byte[] decoded) {
        int size = 0;
        
        while (true) {
            // A timeout of 0 polls without waiting. Buffer-array and format-change notices are
            // handled and polling continues; try-again returns 0. A buffer partly handed out is
            // taken up again first.
            final int res = (pendingOutputBuffer >= 0) ? pendingOutputBuffer : mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
            if (res >= 0) {
                int outputBufIndex = res;
                ByteBuffer buf = codecOutputBuffers[outputBufIndex];
                
                // What does not fit in the caller's array stays in the buffer for the next call.
                size = Math.min(decoded.length, bufferInfo.size);
                // buf.get advances the buffer position, so the next call continues where this one
                // stopped. For example, with a 4096-byte array and a 10000-byte buffer, successive
                // calls return 4096, 4096 and then 1808, after which the buffer is released.
                buf.get(decoded, 0, size);
                bufferInfo.size -= size;
                pendingOutputBuffer = (bufferInfo.size > 0) ? outputBufIndex : -1;
                if (pendingOutputBuffer >= 0) {
                    break;
                }
                // clear resets position and limit before the buffer goes back to the codec; render
                // is false because no surface was configured.
                buf.clear();

                mediaCodec.releaseOutputBuffer(outputBufIndex, false);

                // The end flag is only checked once a buffer is fully handed out, so outputEnded
                // never turns true while data is still pending.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.v("MusicIllust", "MediaCodecWrapper::END OUTPUT");
                    outputEnded = true;
                }

                break;
            } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                codecOutputBuffers = mediaCodec.getOutputBuffers();
            } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                final MediaFormat oformat = mediaCodec.getOutputFormat();
                Log.d("MusicIllust", "MediaCodecWrapper::Output format has changed to " + oformat);
            } else if (res == MediaCodec.INFO_TRY_AGAIN_LATER) {
                break;
            }
        }
        
        return size;
    }
}
