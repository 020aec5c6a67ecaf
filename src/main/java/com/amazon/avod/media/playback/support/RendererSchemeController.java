package com.amazon.avod.media.playback.support;

import com.amazon.avod.media.framework.MediaSystemSharedPrefs;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyConfigurationProfile;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyProfileName;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A controller class to keep the state of current set of playable renderer scheme for the platform and their available status etc.
 */
@Singleton
public class RendererSchemeController {
    /*
     * Keeps the list of all schemes for the platform in order of preference, highest one first.
     * The selection of actual renderer to be used for playback would be based on both supported drm and renderer scheme.
     * If there is no matching, the first renderer scheme is used.
     */
    private ImmutableList<RendererScheme> mOrderedRendererSchemes;

    /**
     * Filled from the shared prefs in initialize() and changed only by
     * changeRendererSchemeStatus().
     */
    private Set<RendererSchemeType> mBlackListedRendererSchemes = new HashSet<>();

    private MediaSystemSharedPrefs mMediaSystemSharedPrefs;

    private final RendererSchemeResolverConfig mConfig = RendererSchemeResolverConfig.getInstance();

    /**
     * Only constructed via injector.
     */
    @Inject
    public RendererSchemeController() {
    }

    /**
     * Applies the profile of the first scheme, in preference order, that is not blacklisted and
     * reports a supported profile. If none qualifies, or auto resolution is off, no override is
     * applied.
     */
    private void checkAndApplyProfileOverride() {
        if (mConfig.isAutoSchemeResolutionEnabled()) {
            for (final RendererScheme scheme : mOrderedRendererSchemes) {
                final ThirdPartyProfileName profileName = scheme.getAvailabilityStatus().getSupportedProfile();
                if (!mBlackListedRendererSchemes.contains(scheme.getSchemeType()) && profileName != null) {
                    DLog.logf("Applying automatically resolved profile %s from %s renderer scheme,", profileName, scheme.getSchemeType());
                    ThirdPartyConfigurationProfile.getInstance().overrideDeviceProfile(profileName);
                    break;
                }
            }
        }
    }
    /**
     * Updates the status of a renderer scheme. Creates/removes blacklist entries, persists the status and re-applies the profile override.
     *
     * @param trigger the exception that was thrown
     * @param rendererSchemeType the renderer scheme type to act upon
     * @param badStatus boolean representing a bad status (true) or a good status (false)
     * @return True if capabilities should be discovered again
     */
    public boolean changeRendererSchemeStatus(@Nullable final MediaException trigger, @Nonnull final RendererSchemeType rendererSchemeType, final boolean badStatus) {
        Preconditions.checkState(mOrderedRendererSchemes != null, "Cannot call changeRendererSchemeStatus() until initialize() completes.");
        Preconditions.checkNotNull(rendererSchemeType, "rendererSchemeType");
        boolean reDiscoverCapabilities = false;
        // True only when the requested state differs from the current one. Repeating the same
        // status writes nothing and returns false.
        final boolean statusChanged = (badStatus != mBlackListedRendererSchemes.contains(rendererSchemeType));
        if (statusChanged) {
            final String status = badStatus ? "BLACKLISTED" : "OPERATIONAL";
            DLog.warnf("Renderer scheme status changed %s -> %s, trigger: %s", rendererSchemeType, status, trigger == null ? "USER_TOGGLE" : trigger);
            // Stored under the enum name. initialize() treats only "BLACKLISTED" as blacklisted on
            // the next start.
            mMediaSystemSharedPrefs.writeToPrefs(rendererSchemeType.name(), status);
            if (badStatus) {
                mBlackListedRendererSchemes.add(rendererSchemeType);
            } else {
                mBlackListedRendererSchemes.remove(rendererSchemeType);
            }
            // This must run after the set is updated, so that the new blacklist state decides
            // which profile is applied.
            checkAndApplyProfileOverride();
            // Only these two scheme types ask the caller to discover capabilities again.
            if (rendererSchemeType == RendererSchemeType.MEDIACODEC_MEDIADRM || rendererSchemeType == RendererSchemeType.OMXIL) {
                reDiscoverCapabilities = true;
            }
        }
        return reDiscoverCapabilities;
    }

    /**
     * Get the ordered list of renderer scheme.
     *
     * @return List of RendererScheme.
     */
    @Nonnull
    public ImmutableList<RendererScheme> getOrderedRendererSchemes() {
        Preconditions.checkState(mOrderedRendererSchemes != null, "Cannot call getOrderedRendererSchemes() until initialize() completes.");
        return mOrderedRendererSchemes;
    }

    /**
     * Gets the renderer scheme that should be used for a given combination of renderer scheme and drm scheme. The passed in combination must be
     * supported on this device otherwise the first renderer scheme from the list will be used.
     * @param rendererSchemeType - Requested renderer scheme type.
     * @param drmScheme - Requested DRM scheme.
     * @return RendererScheme which should be used.
     */
    @Nonnull
    public RendererScheme getRendererScheme(@Nullable final RendererSchemeType rendererSchemeType, @Nullable final DrmScheme drmScheme) {
        Preconditions.checkState(mOrderedRendererSchemes != null, "Cannot get getRendererScheme() until initialize() completes.");
        // With a single scheme, it is returned whatever its blacklist state or the requested
        // types.
        if (mOrderedRendererSchemes.size() == 1) {
            return mOrderedRendererSchemes.get(0);
        }
        // If every scheme is blacklisted, this falls through. The type match below then finds
        // nothing for a null type, so the result is decided by DRM or is the first scheme.
        if (rendererSchemeType == null) {
            // Fall back to the first non-blacklisted scheme if no renderer scheme type is requested
            for (final RendererScheme rendererScheme : mOrderedRendererSchemes) {
                if (!mBlackListedRendererSchemes.contains(rendererScheme.getSchemeType())) {
                    return rendererScheme;
                }
            }
        }

        // Look for a rendererSchemeType match
        for (final RendererScheme rendererScheme : mOrderedRendererSchemes) {
            // This match and the DRM match below ignore the blacklist.
            if (rendererScheme.getSchemeType() == rendererSchemeType) {
                // The matching scheme must also support the requested drm scheme, if any
                if (drmScheme == null || rendererScheme.getDrmFramework().getSupportedDrmSchemes().contains(drmScheme)) {
                    return rendererScheme;
                }
            }
        }

        /*
         * Look for match of drmSchemeType in supported drm scheme for each renderer scheme, resetting the renderer selection
         * to match the drm scheme.
         */
        if (drmScheme != null) {
            for (final RendererScheme rendererScheme : mOrderedRendererSchemes) {
                if (rendererScheme.getDrmFramework().getSupportedDrmSchemes().contains(drmScheme)) {
                    return rendererScheme;
                }
            }
        }

        DLog.warnf("No renderer scheme match found for rendererScheme: %s drmScheme: %s, using %s", rendererSchemeType, drmScheme,
                mOrderedRendererSchemes.get(0).getSchemeType());

        // The first scheme is returned even if it is blacklisted.
        return mOrderedRendererSchemes.get(0);
    }

    /**
     * Initialize the controller with the list of all renderer scheme supported on this platform in order of preference.
     * @param rendererSchemeList - Ordered list of renderer scheme for this platform.
     * @param mediaSystemSharedPrefs - MediaSystemSharedPrefs to store renderer scheme status.
     */
    public void initialize(@Nonnull final ImmutableList<RendererScheme> rendererSchemeList, @Nonnull final MediaSystemSharedPrefs mediaSystemSharedPrefs) {
        // A second call throws IllegalStateException.
        Preconditions.checkState(mOrderedRendererSchemes == null, "Initialize() should only be called once.");
        mOrderedRendererSchemes = Preconditions.checkNotNull(rendererSchemeList, "rendererSchemeList");
        Preconditions.checkState(rendererSchemeList.size() >= 1, "rendererSchemeList must contain one or more schemes");

        mMediaSystemSharedPrefs = Preconditions.checkNotNull(mediaSystemSharedPrefs, "mediaSystemSharedPrefs");

        for (final RendererScheme rendererScheme : mOrderedRendererSchemes) {
            // A missing or any other stored value leaves the scheme operational.
            final String rendererSchemeStatus = mMediaSystemSharedPrefs.readFromPrefs(rendererScheme.getSchemeType().name());
            if ("BLACKLISTED".equals(rendererSchemeStatus)) {
                DLog.warnf("%s renderer scheme is blacklisted", rendererScheme.getSchemeType());
                mBlackListedRendererSchemes.add(rendererScheme.getSchemeType());
            }
        }
        // Runs after the stored blacklist is loaded, so blacklisted schemes cannot supply the
        // profile.
        checkAndApplyProfileOverride();
    }

    /**
     * Check whether or not the platform has a MediaCodec renderer scheme, optionally ignoring its blacklist status.
     * @param ignoreBlackList Whether or not to ignore the blacklist status.
     * @return true if a MediaCodec renderer scheme is available else false.
     */
    public boolean isHardwareAcceleratedSchemeAvailable(final boolean ignoreBlackList) {
        // True only if the list holds a MEDIACODEC_MEDIADRM scheme that is either not blacklisted
        // or has its blacklist ignored.
        for (final RendererScheme rs : mOrderedRendererSchemes) {
            if (rs.getSchemeType() == RendererSchemeType.MEDIACODEC_MEDIADRM) {
                if (ignoreBlackList || !mBlackListedRendererSchemes.contains(rs.getSchemeType())) {
                    return true;
                }
            }
        }
        return false;
    }
}
