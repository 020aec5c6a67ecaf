/*
 * Raises OMXILRenderer's static invalidate flag in three situations: a DRM reset reported through
 * notifyReset, a marketplace update, and a primary account sign-out, the last two received through
 * an identity listener. The listener is created with the object but is registered on the identity
 * broadcaster only when initialize runs. Each trigger only sets the flag, and the next renderer
 * initialize consumes it.
 */
package com.amazon.avod.playback.renderer.tate;

import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.identity.HouseholdInfo;
import com.amazon.avod.identity.IdentityChangeListener;
import com.amazon.avod.media.framework.MediaComponent;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.playback.support.ResetObserver;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Ensures that OMX IL is invalidated on DRM reset, marketplace change or
 * primary account sign-out.
 */
@Singleton
public class OMXILRendererCleaner implements MediaComponent, ResetObserver {
    private final AndroidIdentity mIdentity;

    @VisibleForTesting
    final IdentityChangeListener mAccountChangeListener = new IdentityChangeListener() {
        @Override
        public void onAvMarketplaceUpdated(@Nonnull final Optional<String> avMarketplace, @Nonnull final HouseholdInfo householdInfo) {
            DLog.logf("Marketplace change; invalidating OMXILRenderer singleton state.");
            OMXILRenderer.invalidateOMXILState();
        }

        @Override
        public void onUserInvalidated(@Nonnull final String userId) {
            DLog.logf("Primary account signed out; invalidating OMXILRenderer singleton state.");
            OMXILRenderer.invalidateOMXILState();
        }
    };

    @Inject
    public OMXILRendererCleaner() {
        this(MediaSystemSharedDependencies.getInstance().getIdentity());
    }

    @VisibleForTesting
    OMXILRendererCleaner(final AndroidIdentity identity) {
        mIdentity = identity;
    }

    @Override
    public void initialize() {
        // Until this runs, only notifyReset can raise the flag.
        mIdentity.getIdentityChangeBroadcaster().addListener(mAccountChangeListener);
    }

    @Override
    public void notifyReset() {
        DLog.logf("Drm reset detected; invalidating OMXILRenderer singleton state.");
        OMXILRenderer.invalidateOMXILState();
    }
}
