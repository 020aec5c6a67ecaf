/*
 * Turns a decoder output format into an AudioTrack, writes PCM to it without blocking, and reports
 * playback time from the track's frame counter. configure must run before write; play, pause,
 * volume and speed may come at any time, since they are stored and applied again to each new
 * track. Replacing, flushing or releasing a track adds its played frames to a running total, so
 * getElapsedTimeUs keeps counting across tracks. A tunneling session switches on hardware AV sync,
 * a separate buffer size rule and timestamped writes. All methods other than the constructor and
 * the private helpers synchronize on the sink.
 */
package com.amazon.avod.media.playback.pipeline;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.media.PlaybackParams;

import com.amazon.avod.media.playback.MediaDefaultConfiguration;
import com.amazon.avod.media.playback.avsync.TimeSource;
import com.amazon.avod.media.playback.render.AudioTrackWrapper;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Plays the decoded PCM of an audio pipeline through an {@link AudioTrack}, and tells how much of it has
 * been played, so that the media clock can follow the audio.
 */
@ThreadSafe
class AudioTrackSink implements TimeSource {
    private final MediaDefaultConfiguration mConfig;
    @Nullable
    private final Integer mTunnelingSessionId;
    @Nullable
    private AudioTrackWrapper mTrack;
    @Nullable
    private MediaFormat mFormat;
    /**
     * Zero until the first configure and kept after release, so the time reads 0 before any track
     * and stays at its last value after one.
     */
    private int mSampleRate;
    /**
     * Frames played by the tracks released before the current one, so that the time never goes back.
     */
    private long mFramesPlayedByEarlierTracks;
    private boolean mIsPlaying;
    private float mVolume = 1.0f;
    private float mSpeed = 1.0f;

    /**
     * @param tunnelingSessionId the audio session shared with the video decoder in tunneled playback, or null
     */
    AudioTrackSink(@Nonnull final MediaDefaultConfiguration config, @Nullable final Integer tunnelingSessionId) {
        mConfig = Preconditions.checkNotNull(config, "config");
        mTunnelingSessionId = tunnelingSessionId;
    }

    synchronized boolean isConfigured() {
        return mTrack != null;
    }

    /**
     * Creates the track for the decoder's output format, replacing the one there was.
     */
    synchronized void configure(@Nonnull final MediaFormat outputFormat) throws PlaybackException {
        Preconditions.checkNotNull(outputFormat, "outputFormat");
        // Releasing first banks the old track's frames before the format and sample rate change.
        releaseTrack();
        mFormat = outputFormat;
        final int sampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        final int channelCount = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        // Without a PCM encoding key the output is taken as 16-bit.
        final int encoding = outputFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)
                ? outputFormat.getInteger(MediaFormat.KEY_PCM_ENCODING) : AudioFormat.ENCODING_PCM_16BIT;
        final int channelMask = getChannelMask(channelCount);
        // For example, 2 channels of 16-bit PCM give 4 bytes per frame.
        final int bytesPerFrame = channelCount * getBytesPerSample(encoding);

        final long bufferSizeBytes;
        if (mTunnelingSessionId != null) {
            bufferSizeBytes = (long) (durationUsToBytes(mConfig.getTunnelModeAudioTrackBufferSizeUs(), sampleRate, bytesPerFrame)
                    * mConfig.getTunnelModeAudioTrackSizeScaleFactor());
        } else {
            final int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelMask, encoding);
            if (minBufferSize <= 0) {
                throw new PlaybackException(PlaybackException.PlaybackError.RENDERER_INITIALIZE_FAILED,
                        String.format("No audio track for %d Hz, %d channels, encoding %d", sampleRate, channelCount, encoding));
            }
            final long minSize = durationUsToBytes(mConfig.getAudioTrackBufferMinSizeUs(), sampleRate, bytesPerFrame);
            final long maxSize = durationUsToBytes(mConfig.getAudioTrackBufferMaxSizeUs(), sampleRate, bytesPerFrame);
            final long wanted = (long) minBufferSize * mConfig.getAudioTrackBufferMultiplicationFactor();
            // The multiplied minimum is held between the configured bounds, then never allowed
            // below the platform minimum; with a minimum of 15000 bytes, factor 4 and bounds of
            // 48000 and 144000 bytes, 60000 is kept.
            bufferSizeBytes = Math.max(minBufferSize, Math.min(Math.max(wanted, minSize), maxSize));
        }

        final AudioAttributes.Builder attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE);
        if (mTunnelingSessionId != null) {
            attributes.setFlags(AudioAttributes.FLAG_HW_AV_SYNC);
        }
        final AudioFormat format = new AudioFormat.Builder()
                .setSampleRate(sampleRate)
                .setChannelMask(channelMask)
                .setEncoding(encoding)
                .build();
        final AudioTrack audioTrack;
        try {
            // The size is clamped to the int range the constructor takes; without a tunneling
            // session a new audio session is generated.
            audioTrack = new AudioTrack(attributes.build(), format, (int) Math.min(bufferSizeBytes, Integer.MAX_VALUE),
                    AudioTrack.MODE_STREAM,
                    mTunnelingSessionId != null ? mTunnelingSessionId : AudioManager.AUDIO_SESSION_ID_GENERATE);
        } catch (final IllegalArgumentException e) {
            throw new PlaybackException(PlaybackException.PlaybackError.RENDERER_INITIALIZE_FAILED, "Cannot create the audio track", e);
        }
        if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            // The uninitialized track is released before the throw so its native resources are not
            // held.
            audioTrack.release();
            throw new PlaybackException(PlaybackException.PlaybackError.RENDERER_INITIALIZE_FAILED, "The audio track did not initialize");
        }
        mSampleRate = sampleRate;
        mTrack = new AudioTrackWrapper(audioTrack, bytesToDurationUs(bufferSizeBytes, sampleRate, bytesPerFrame), bufferSizeBytes);
        // Stored volume and speed go onto the new track, and it starts at once if the sink was
        // playing, so a track recreated mid-playback carries on.
        audioTrack.setVolume(mVolume);
        applySpeed();
        if (mIsPlaying) {
            audioTrack.play();
        }
        DLog.logf("Audio track created: %d Hz, %d channels, %d bytes of buffer", sampleRate, channelCount, bufferSizeBytes);
    }

    /**
     * Creates the track anew with the last format, as after the audio output died.
     */
    synchronized void recreate() throws PlaybackException {
        // Does nothing before the first configure or after release, as both leave no format.
        if (mFormat != null) {
            configure(mFormat);
        }
    }

    /**
     * Writes as much of the buffer as the track takes now, from its position to its limit.
     *
     * @return the number of bytes written
     */
    synchronized int write(@Nonnull final ByteBuffer data, final long presentationTimeUs) throws PlaybackException {
        Preconditions.checkState(mTrack != null, "The audio track is not configured");
        final AudioTrack audioTrack = mTrack.getAudioTrack();
        final int size = data.remaining();
        final int written;
        if (mTunnelingSessionId != null) {
            // Non-blocking writes may take fewer bytes than remain, so the caller must write the
            // rest later; in tunneled mode the presentation time goes in nanoseconds, 1000 µs
            // becoming 1000000 ns.
            written = audioTrack.write(data, size, AudioTrack.WRITE_NON_BLOCKING, TimeUnit.MICROSECONDS.toNanos(presentationTimeUs));
        } else {
            written = audioTrack.write(data, size, AudioTrack.WRITE_NON_BLOCKING);
        }
        // A dead track gets its own error, apart from other negative codes, so it can be told from
        // ordinary write failures.
        if (written == AudioTrack.ERROR_DEAD_OBJECT) {
            throw new PlaybackException(PlaybackException.PlaybackError.RENDERER_AUDIOTRACK_IS_DEAD, "The audio track died");
        } else if (written < 0) {
            throw new PlaybackException(PlaybackException.PlaybackError.UNEXPECTED_RENDERER_STATE,
                    String.format("Writing to the audio track failed: %d", written));
        }
        return written;
    }

    synchronized void play() {
        mIsPlaying = true;
        if (mTrack != null) {
            mTrack.getAudioTrack().play();
        }
    }

    synchronized void pause() {
        mIsPlaying = false;
        if (mTrack != null) {
            mTrack.getAudioTrack().pause();
        }
    }

    /**
     * Drops the audio written but not played; the track is paused first, as flushing needs.
     */
    synchronized void flush() {
        if (mTrack != null) {
            final AudioTrack audioTrack = mTrack.getAudioTrack();
            audioTrack.pause();
            // The frames played so far are added to the total before flush, so the elapsed time
            // continues from them.
            mFramesPlayedByEarlierTracks += getPlaybackHeadPosition(audioTrack);
            audioTrack.flush();
            if (mIsPlaying) {
                audioTrack.play();
            }
        }
    }

    synchronized void setVolume(final float volume) {
        mVolume = volume;
        if (mTrack != null) {
            mTrack.getAudioTrack().setVolume(volume);
        }
    }

    synchronized void setSpeed(final float speed) {
        mSpeed = speed;
        applySpeed();
    }

    synchronized void release() {
        releaseTrack();
        mFormat = null;
        mIsPlaying = false;
    }

    @Override
    public synchronized long getElapsedTimeUs() {
        if (mSampleRate == 0) {
            return 0;
        }
        final long frames = mFramesPlayedByEarlierTracks + (mTrack != null ? getPlaybackHeadPosition(mTrack.getAudioTrack()) : 0);
        // Whole frames over the sample rate: 96000 frames at 48000 Hz give 2000000 µs.
        return frames * TimeUnit.SECONDS.toMicros(1) / mSampleRate;
    }

    private void applySpeed() {
        if (mTrack != null) {
            try {
                mTrack.getAudioTrack().setPlaybackParams(new PlaybackParams().setSpeed(mSpeed));
            } catch (final IllegalArgumentException | IllegalStateException e) {
                // A speed the track rejects is logged, not thrown; mSpeed keeps the value and is
                // tried again on the next track.
                DLog.warnf("Cannot set the audio speed to %s: %s", mSpeed, e);
            }
        }
    }

    private void releaseTrack() {
        if (mTrack != null) {
            final AudioTrack audioTrack = mTrack.getAudioTrack();
            // The played frames are banked before stop and release, while the track can still
            // report its position.
            mFramesPlayedByEarlierTracks += getPlaybackHeadPosition(audioTrack);
            if (mConfig.shouldFlushBeforeAudioTrackStop()) {
                audioTrack.flush();
            }
            audioTrack.stop();
            audioTrack.release();
            mTrack = null;
        }
    }

    /**
     * A raw value of -1 becomes 4294967295 rather than a negative count.
     */
    private static long getPlaybackHeadPosition(@Nonnull final AudioTrack audioTrack) {
        // The position is an unsigned 32-bit frame count.
        return audioTrack.getPlaybackHeadPosition() & 0xFFFFFFFFL;
    }

    private static int getChannelMask(final int channelCount) throws PlaybackException {
        // Only 1, 2, 6 and 8 channels map to a mask; any other count fails configure.
        switch (channelCount) {
            case 1:
                return AudioFormat.CHANNEL_OUT_MONO;
            case 2:
                return AudioFormat.CHANNEL_OUT_STEREO;
            case 6:
                return AudioFormat.CHANNEL_OUT_5POINT1;
            case 8:
                return AudioFormat.CHANNEL_OUT_7POINT1_SURROUND;
            default:
                throw new PlaybackException(PlaybackException.PlaybackError.RENDERER_INITIALIZE_FAILED,
                        String.format("Unsupported audio channel count %d", channelCount));
        }
    }

    private static int getBytesPerSample(final int encoding) {
        // Encodings other than 8-bit and float, 16-bit included, count as 2 bytes per sample.
        switch (encoding) {
            case AudioFormat.ENCODING_PCM_8BIT:
                return 1;
            case AudioFormat.ENCODING_PCM_FLOAT:
                return 4;
            default:
                return 2;
        }
    }

    private static long durationUsToBytes(final long durationUs, final int sampleRate, final int bytesPerFrame) {
        // Division comes before the frame size so the result is whole frames: 500000 µs at 48000
        // Hz gives 24000 frames, 96000 bytes at 4 bytes per frame.
        return durationUs * sampleRate / TimeUnit.SECONDS.toMicros(1) * bytesPerFrame;
    }

    private static long bytesToDurationUs(final long bytes, final int sampleRate, final int bytesPerFrame) {
        // Bytes are cut to whole frames first, and the result is at least 1: 60000 bytes at 4
        // bytes per frame and 48000 Hz give 312500 µs.
        return Math.max(1, bytes / bytesPerFrame * TimeUnit.SECONDS.toMicros(1) / sampleRate);
    }
}
