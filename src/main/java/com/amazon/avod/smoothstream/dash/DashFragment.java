package com.amazon.avod.smoothstream.dash;

import com.amazon.avod.content.smoothstream.EventMessage;
import com.amazon.avod.content.smoothstream.Fragment;
import com.amazon.avod.content.smoothstream.manifest.ProtectionHeader;
import com.amazon.avod.media.framework.memory.DirectBuffer;
import com.amazon.avod.media.framework.resources.SurgingResourcePool;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.sampling.SampleEncryptionInfo;
import com.amazon.avod.util.Base64;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A dash fragment helper object, used for encapsulating access to a dash fragment.
 */
public class DashFragment implements Fragment {

    /**
     * Each accessor forwards to the native fragment and passes mByteBuffer and mBehaviorFlags.
     */
    private final Mp4FragmentJni mFragmentJni;
    private final ByteBuffer mByteBuffer;
    private final boolean mIsAudio;
    private final int mBehaviorFlags;
    private final DirectBuffer mDirectBuffer;
    private final boolean mShouldSupportSignedCompositionTimeOffset;

    /**
     * This holds the presentation time of the first video sample. It is zero until initialize()
     * runs, and it stays zero for audio, when the setting is off, or when the lookup fails.
     */
    private long mIDRCompositionTimeOffset;

    // The first sample in the fragment is a key frame for the given track.
    private static final int IDR_SAMPLE_INDEX = 0;

    /**
     * Create a new {@link Fragment}.
     */
    public DashFragment(@Nonnull final Mp4FragmentJni mp4FragmentJni,
                        @Nonnull final ByteBuffer byteBuffer,
                        final boolean isAudio,
                        final int behaviorFlags,
                        @Nullable final DirectBuffer directBuffer,
                        final boolean shouldSupportSignedCompositionTimeOffset) {
        mFragmentJni = Preconditions.checkNotNull(mp4FragmentJni, "fragmentJni");
        mByteBuffer = Preconditions.checkNotNull(byteBuffer, "byteBuffer");
        mIsAudio = isAudio;
        mBehaviorFlags = behaviorFlags;
        // This can be null, and release() then has nothing to return to the pool.
        mDirectBuffer = directBuffer;
        mShouldSupportSignedCompositionTimeOffset = shouldSupportSignedCompositionTimeOffset;

        mIDRCompositionTimeOffset = 0;
    }

    @Override
    @Nullable
    public String getCodecPrivateData() {
        return mFragmentJni.getCodecPrivateData(mByteBuffer, mIsAudio, mBehaviorFlags);
    }

    @Nullable
    @Override
    public DirectBuffer getDirectBuffer() {
        return mDirectBuffer;
    }

    @Override
    public SampleEncryptionInfo getEncryptionInfo(final int sampleIndex) {
        return mFragmentJni.getEncryptionInfo(mByteBuffer, sampleIndex, mBehaviorFlags);
    }

    @Override
    @Nonnull
    public Collection<EventMessage> getEventMessages() {
        return mFragmentJni.getEventMessages(mByteBuffer, mBehaviorFlags);
    }

    @Override
    public long getFragmentPresentationTime() {
        return mFragmentJni.getFragmentPresentationTime(mByteBuffer, mBehaviorFlags);
    }


    @Override
    public long getPresentationTime(final int sampleIndex) {
        final long sampleTimestamp = mFragmentJni.getPresentationTime(mByteBuffer, sampleIndex, mBehaviorFlags);

        // The shift applies only when the setting is on and the key-frame offset is positive, and
        // it is applied to every sample so the timeline keeps its order. With a key frame at 2000,
        // a sample at 2500 returns 500, and a sample at 1500 returns -500.
        if (mShouldSupportSignedCompositionTimeOffset && mIDRCompositionTimeOffset > 0) {
            return sampleTimestamp - mIDRCompositionTimeOffset;
        }
        return sampleTimestamp;
    }

    @Nullable
    @Override
    public ProtectionHeader getPssh(final boolean isPlayready) {
        final ByteBuffer pssh = mFragmentJni.getPssh(mByteBuffer, isPlayready, mBehaviorFlags);

        // The result stays null when the native side finds no PSSH for the requested scheme.
        ProtectionHeader protectionHeader = null;
        if (pssh != null) {
            final byte[] psshDataArray = new byte[pssh.limit()];
            pssh.get(psshDataArray, 0, psshDataArray.length);
            // The raw PSSH bytes are Base64-encoded for the header. The scheme is PlayReady when
            // requested and Widevine otherwise.
            final String encodedPsshData = Base64.encodeBytes(psshDataArray);
            final DrmScheme drmScheme = isPlayready ? DrmScheme.PLAYREADY : DrmScheme.WIDEVINE;
            protectionHeader = new DashProtectionHeader(encodedPsshData, drmScheme);
        }

        return protectionHeader;
    }

    @Override
    public int getSampleCount() {
        return mFragmentJni.getSampleCount(mByteBuffer, mBehaviorFlags);
    }

    @Override
    public ByteBuffer getSampleData(final int sampleIndex) {
        return mFragmentJni.getSampleData(mByteBuffer, sampleIndex, mBehaviorFlags);
    }

    @Override
    public long getSampleDuration(final int sampleIndex) {
        return mFragmentJni.getSampleDuration(mByteBuffer, sampleIndex, mBehaviorFlags);
    }

    @Override
    public long getSampleSize(final int sampleIndex) {
        return mFragmentJni.getSampleSize(mByteBuffer, sampleIndex, mBehaviorFlags);
    }

    /**
     * Until this runs, getPresentationTime() returns the unadjusted native timestamps. It returns
     * this so it can be chained after construction.
     */
    public DashFragment initialize() {
        // The key frame's time is later subtracted from sample presentation times.
        if (mShouldSupportSignedCompositionTimeOffset && !mIsAudio) {
            try {
                mIDRCompositionTimeOffset = mFragmentJni.getPresentationTime(mByteBuffer, IDR_SAMPLE_INDEX, mBehaviorFlags);
            } catch (final Exception e) {
                DLog.warnf("Unable to getPresentationTime for %s : %s", mFragmentJni, e.getMessage());
                // On failure the offset stays zero.
            }
        }

        return this;
    }

    /**
     * Releases the native fragment and returns the direct buffer to the pool, if both are present.
     */
    @Override
    public void release(@Nullable final SurgingResourcePool<DirectBuffer> directBufferPool) {
        // The native fragment is released even when no pool is given. In that case the direct
        // buffer is not returned anywhere.
        mFragmentJni.releaseFragment();

        if (directBufferPool != null && mDirectBuffer != null) {
            directBufferPool.releaseResource(mDirectBuffer);
        }
    }
}
