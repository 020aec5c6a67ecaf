package com.amazon.avod.content.urlvending;

import com.amazon.avod.content.ContentException.ContentError;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;

/**
 * Makes the {@link ContentUrlSwitchingPolicy} a session uses while it downloads its manifest and
 * the one it uses for fragments, from the {@link CdnSwitchConfig}.
 */
public class ContentUrlSwitchingPolicyFactory {
    private final CdnSwitchConfig mCdnSwitchConfig = CdnSwitchConfig.INSTANCE;

    /**
     * @return a policy that switches after the configured number of failures of one fragment.
     */
    @Nonnull
    public ContentUrlSwitchingPolicy newContentUrlSwitchingPolicyForFragment() {
        return newPolicy(mCdnSwitchConfig.getMaxNumberTriesPerFragment());
    }

    /**
     * @return a policy that switches after the configured number of failures of one manifest download.
     */
    @Nonnull
    public ContentUrlSwitchingPolicy newContentUrlSwitchingPolicyForManifest() {
        return newPolicy(mCdnSwitchConfig.getMaxNumberTriesPerManifest());
    }

    @Nonnull
    private ContentUrlSwitchingPolicy newPolicy(final int maxErrorsForSingleResource) {
        // CDN and network errors also switch once too many of them come within the error window.
        final ImmutableMap<ContentError, Integer> maxErrorsInWindowByErrorCode = ImmutableMap.of(
                ContentError.CDN_ERROR, mCdnSwitchConfig.getMaxNumberTriesForCdnError(),
                ContentError.NETWORK_ERROR, mCdnSwitchConfig.getMaxNumberTriesForNetworkError());
        return new SmoothStreamingContentUrlSwitchingPolicy(maxErrorsForSingleResource,
                maxErrorsInWindowByErrorCode,
                mCdnSwitchConfig.getWindowToRememberErrors(),
                mCdnSwitchConfig.getMaxNumberOfCDNSwitchesPerWindow(),
                mCdnSwitchConfig.getWindowToRememberCDNSwitches());
    }
}
