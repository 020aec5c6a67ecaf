package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * What a bitrate selector decided for one fragment download: the fragment at the selected quality,
 * and how long its download may take before it counts as slow.
 */
public class FragmentDownloadParameters {
    private final SmoothStreamingURI mSmoothStreamingURI;
    private final long mSlowFragmentTimeoutInNanos;

    public FragmentDownloadParameters(@Nonnull final SmoothStreamingURI smoothStreamingURI,
            final long slowFragmentTimeoutInNanos) {
        mSmoothStreamingURI = Preconditions.checkNotNull(smoothStreamingURI, "smoothStreamingURI");
        mSlowFragmentTimeoutInNanos = slowFragmentTimeoutInNanos;
    }

    @Nonnull
    public SmoothStreamingURI getSmoothStreamingURI() {
        return mSmoothStreamingURI;
    }

    public long getSlowFragmentTimeoutInNanos() {
        return mSlowFragmentTimeoutInNanos;
    }
}
