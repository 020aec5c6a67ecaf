package com.amazon.avod.content.smoothstream.manifest.adroit;

import com.amazon.avod.content.smoothstream.EventMessage;
import com.amazon.avod.content.smoothstream.Fragment;
import com.amazon.avod.content.smoothstream.manifest.ProtectionHeader;
import com.amazon.avod.media.framework.memory.DirectBuffer;
import com.amazon.avod.media.framework.resources.SurgingResourcePool;
import com.amazon.avod.playback.sampling.SampleEncryptionInfo;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Collections;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A class that implements the {@link Fragment} interface but defers to an adroit MP4 fragment
 * under the hood.
 */
public class SmoothStreamFragment implements Fragment {
    private final com.amazon.avod.playback.sampling.mp4.Fragment mAdroitFragment;
    /**
     * May be null, meaning no buffer backs the samples.
     */
    private final DirectBuffer mDirectBuffer;

    /**
     * Constructor
     *
     * @param fragment   The adroit fragment to defer to
     * @param directBuffer  Buffer that the adroit fragment samples reside in. null
     *                      if there is no buffer backing the contained samples.
     */
    public SmoothStreamFragment(@Nonnull final com.amazon.avod.playback.sampling.mp4.Fragment fragment,
                                @Nullable final DirectBuffer directBuffer) {
        mAdroitFragment = Preconditions.checkNotNull(fragment, "adroitFragment");
        // Not checked, because null is a valid state here.
        mDirectBuffer = directBuffer;
    }

    /**
     * @return null. This method is unsupported and should not be used.
     */
    @Override
    public String getCodecPrivateData() {
        return null;
    }

    /**
     * @return The backing {@link DirectBuffer} that houses adroit fragment sample data.
     */
    @Override
    @Nullable
    public DirectBuffer getDirectBuffer() {
        return mDirectBuffer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SampleEncryptionInfo getEncryptionInfo(final int sampleIndex) {
        // Per-sample calls pass sampleIndex through unchanged, so the valid range is whatever the
        // adroit fragment accepts.
        return mAdroitFragment.getEncryptionInfo(sampleIndex);
    }

    /**
     * @return An empty collection. This method is unsupported and should not be used.
     */
    @Nonnull
    @Override
    public Collection<EventMessage> getEventMessages() {
        return Collections.emptyList();
    }

    /**
     * @return -1 as this method is unsupported and should not be used.
     */
    @Override
    public long getFragmentPresentationTime() {
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getPresentationTime(final int sampleIndex) {
        return mAdroitFragment.getPresentationTime(sampleIndex);
    }

    /**
     * @return null as this method is unsupported and should not be used.
     */
    @Nullable
    @Override
    public ProtectionHeader getPssh(final boolean includeEmptySystemId) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSampleCount() {
        return mAdroitFragment.getSampleCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ByteBuffer getSampleData(final int sampleIndex) {
        return mAdroitFragment.getSampleData(sampleIndex);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getSampleDuration(final int sampleIndex) {
        return mAdroitFragment.getSampleDuration(sampleIndex);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getSampleSize(final int sampleIndex) {
        return mAdroitFragment.getSampleSize(sampleIndex);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void release(@Nullable final SurgingResourcePool<DirectBuffer> clearBufferPool) {
        // The adroit fragment is always released. The buffer goes back to a pool only when both
        // the pool and the buffer are non-null; otherwise it is not returned here.
        mAdroitFragment.release();

        if ((clearBufferPool != null) && (mDirectBuffer != null)) {
            clearBufferPool.releaseResource(mDirectBuffer);
        }
    }
}
