/*
 * Creates ad plans, breaks and clips and passes each one the collaborators held here. Plans and
 * breaks also receive this factory, so they can create their own children through it.
 */
package com.amazon.avod.media.ads.internal;

import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.media.playback.VideoPresentationFactory;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;

/**
 * Creates the AdManagerBased representations of the ad plan, break, or clip.
 */
public class AdManagerBasedFactory {
    private final VideoPresentationFactory mVideoPresentationFactory;
    private final ExecutorService mExecutor;
    private final AdUriProxy mUriProxy;
    private final AdsConfig mAdsConfig;
    private final AdClipMediaFileChooser mMediaFileChooser;
    @Nonnull private final QOSCommunicationService mQOSCommunicationService;

    public AdManagerBasedFactory(final VideoPresentationFactory videoPresentationFactory,
                                 final ExecutorService executor,
                                 final AdUriProxy uriProxy,
                                 final AdsConfig adsConfig,
                                 final AdClipMediaFileChooser mediaFileChooser,
                                 @Nonnull final QOSCommunicationService qosCommunicationService) {
        // Only the video presentation factory and the QoS service are null-checked; the executor,
        // URI proxy, config and file chooser are stored as given.
        mVideoPresentationFactory = Preconditions.checkNotNull(videoPresentationFactory);
        mExecutor = executor;
        mUriProxy = uriProxy;
        mAdsConfig = adsConfig;
        mMediaFileChooser = mediaFileChooser;
        mQOSCommunicationService =
                Preconditions.checkNotNull(qosCommunicationService, "QOSCommunicationService");
    }

    /**
     * A break gets this factory, the executor, the file chooser and QoS, but not the presentation
     * factory or URI proxy.
     */
    public AdManagerBasedAdBreak newAdBreak() {
        return new AdManagerBasedAdBreak(this, mExecutor, mMediaFileChooser, mQOSCommunicationService);
    }

    /**
     * Each clip gets every collaborator except this factory.
     */
    public AdManagerBasedAdClip newAdClip() {
        return new AdManagerBasedAdClip(mVideoPresentationFactory, mExecutor, mUriProxy, mAdsConfig, mMediaFileChooser,
                mQOSCommunicationService);
    }

    /**
     * offerType must be non-null. AdManagerBasedAdPlanFactory passes its resolved offer type here,
     * so a null from the caller fails at this check.
     */
    public AdManagerBasedAdPlan newAdPlan(@Nonnull final String offerType, final boolean showCountdownTimerForAdBreaks) {
        Preconditions.checkNotNull(offerType, "offerType");
        return new AdManagerBasedAdPlan(this, mExecutor, offerType, showCountdownTimerForAdBreaks, mQOSCommunicationService);
    }
}
