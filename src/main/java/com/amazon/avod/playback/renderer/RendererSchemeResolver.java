/*
 * Builds an ordered list of candidate renderer scheme classes for a device, each paired with an
 * availability config. It then creates each candidate by reflection and keeps those that report
 * themselves available. The public resolveSchemes gets the candidates from getAvailableSchemes,
 * which uses the device type ID, config flags and Chrome OS detection, and passes them to the
 * package-private resolveSchemes. Each visited candidate appends its short name and status to a
 * shared StringBuilder. getResolutionChain returns that text, and it is also quoted when no scheme
 * survives.
 */
package com.amazon.avod.playback.renderer;

import android.content.Context;

import com.amazon.avod.media.framework.config.WhitelistBlacklistAvailabilityConfig;
import com.amazon.avod.media.framework.config.WhitelistBlacklistAvailabilityProfileConfig;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyConfigurationProfile;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyProfileName;
import com.amazon.avod.media.framework.config.profiles.parsers.ProfileConfigParser.BooleanProfileResultParser;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.support.AvailabilityStatus;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.playback.support.RendererSchemeResolverConfig;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.PlaybackException.PlaybackError;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.lang.reflect.Constructor;
import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * This class determines and resolve the available renderer scheme.
 * <p>
 * Not threadsafe.
 * </p>
 */
@NotThreadSafe
public class RendererSchemeResolver {
    /**
     * Status text recorded in the resolution chain when createScheme returns null for a candidate.
     */
    private static final String NOT_FOUND_UPON_REFLECTION = "NotFoundUponReflection";
    /**
     * Status text recorded when a candidate's availability config rejects the device, before any
     * class is loaded for it.
     */
    private static final String OFF_BY_CONFIG = "OffByConfig";
    /**
     * Device type IDs that, like the OMXIL set below, turn off the MediaCodec/MediaDrm candidate
     * unless another condition in getAvailableSchemes turns it back on; unlike the OMXIL set,
     * being listed here does not enable the OMXIL candidate.
     */
    private static final Set<String> ANDROID_3P_DEVICES_DTIDS = ImmutableSet.of("A1MPSLFC7L5AFK", "A1PY8QQU9P0WJV", "A43PXU4ZN2AL1");
    //@formatter:off
    private static final Set<String> OMXIL_RENDERER_SCHEME_DTIDS =
            ImmutableSet
                    .of("A2W5AJPLW5Q6YM", "A2MJ2WHF2K4V21", "AC5DXSR5G8JPX", "A2TR7IN2V8NATY", "ANDK8J66NR3L", "AX5Q0TWIKDVK1",
                            "AXWOV4XZMCHP1", "A3KMUO14KJF686", "A831W44HZ8ZX9", "A1CJBQKTERGM4W", "A17PYKRA4ES6YB",
                            "AFRP7VQQ7US69", "A2E50Q8IVZ79QG", "ANSTXZRNSPRXT", "A1KF4O3GA2MPZU", "A2XEBUI9EJ55OK",
                            "A2VZ790DVVI91K", "A7YWW3KUHA54O", "A3DOA4P2WFIK9D", "ABJRG3JXAY5JL", "A2IK56KYGDHUVQ",
                            "AI00TLC8V1PCT", "A2YWQEZX3UC3J1", "A1EXS4KWCX7GYC", "AM08S97P8ESGT", "A3MEKX9EL7SW8T",
                            "A1GXILNJBV9CU7", "A2CBAN119017AE", "A3FO6QR7E7PFQX", "A2EOVT31LL6KPV", "A1FNA83TYYU3QK",
                            "A27OOP63XLO9TI", "A3JB7490MR9K86", "ANHPQG9GCMO4A", "A234HDVPYTUVNS", "AJ3B6LDE2HP5J",
                            "A2GZIBBOG0DCV4", "A2E0SNTXJVT7WK", "ADVBD696BHNV5", "A12GXV8XMS007S", "A2LWARUGJLBYEW",
                            "A3SNN7STP3MAW9", "A2L2XAR79NB8LF", "A30CIFXHZJQA05", "A2RDJ5BI7KDD92", "A1AAU7AIFRCQMO",
                            "AIEV7U38725PT", "AIQEAO9TPRZWG", "A2NX0Y9UV2GWHF", "A390CW53E1P0G4","A2D0X18EHNKEOJ",
                            "A3JN21B5ZOWUAN", "A1TG8VNKP4DSQR", "A2XZMRZUFPEDN4", "A2LJ4A527WOX9J", "A2TIAYXTNQWU3T",
                            "ADP5BND5THPTX", "A1H8RTR0E3Y362", "AUNIXHOL9EVMI", "AZKAGPPWORIRY", "A324X3KDTS7NYA",
                            "A25521KS9QCAMD", "AGQHFIWNI20PO", "A27XSKZJJPVQA4", "A1LCAPNEM1C36Z", "A31POKKHZJR1J4",
                            "AOLDXB6WYN0UM", "A2RJLFEH0UEKI9", "AE5DW8GVLP9NX", "AIE8AMJ60B7OK", "A3ZKCWKG4097P",
                            "A2H1I0AR67NWAC", "A3QXXOBP9MU5LY", "A1BSQJM6E77NJE", "AAJB0R7QJO84W", "AO4A5QLO9663Q",
                            "A15MU3EQ4XZ3Y5", "A3IWJ2DYJQRA3T", "A1Q878J3NE8P81", "A2M1CHUCI6RHN8", "A6IUL9CVJZXRR",
                            "A1FYY15VCM5WG1", "A1G2XVSR1VA5DI", "A3SSWQ04XYPXBH", "A2TX61L00VISA5", "A1S15DUFSI8AUG",
                            "ALYWZPYF4JAIT", "A2M4YX06LWP8WI", "A3L0T0VL9A921N");
    //@formatter:on

    private final RendererSchemeFactory mFactory;
    /**
     * When false, resolution stops at the first available scheme, so the returned list has exactly
     * one element.
     */
    private final boolean mIsMultiRendererSchemeResolutionEnabled;
    private final boolean mIsChromeOsDetectionEnabled;
    private final boolean mIsEmulator;
    private final boolean mIsAutoSchemeResolutionEnabled;
    /**
     * Accumulates entries such as "OMXILRendererScheme:OffByConfig>" for the life of this
     * instance; it is only appended to and never cleared.
     */
    private final StringBuilder mResolutionChain;
    /**
     * Kept as a field because getAvailableSchemes queries isChromeOs on each call, which needs the
     * caller's Context.
     */
    private final RendererSchemeResolverConfig mConfig;

    /**
     * Uses the shared config instance and a factory that creates schemes by reflection.
     */
    public RendererSchemeResolver() {
        this(new RendererSchemeFactory(), RendererSchemeResolverConfig.getInstance());
    }

    @VisibleForTesting
    RendererSchemeResolver(@Nonnull final RendererSchemeFactory factory, @Nonnull final RendererSchemeResolverConfig config) {
        mFactory = Preconditions.checkNotNull(factory, "factory");
        mResolutionChain = new StringBuilder();
        mConfig = Preconditions.checkNotNull(config, "config");

        // These four flags are read once here, so later changes seen through the config object do
        // not affect this resolver; isChromeOs is the exception and is read on each resolution.
        mIsMultiRendererSchemeResolutionEnabled = mConfig.isMultiRendererSchemeResolutionEnabled();
        mIsChromeOsDetectionEnabled = mConfig.isChromeOsDetectionEnabled();
        mIsEmulator = mConfig.isEmulator();
        mIsAutoSchemeResolutionEnabled = mConfig.isAutoSchemeResolutionEnabled();
    }

    private void appendToResolutionChainString(@Nonnull final String schemeName, @Nonnull final String status) {
        // Keeps only the text after the last dot; for example "com.x.OMXILRendererScheme" with
        // status "OffByConfig" appends "OMXILRendererScheme:OffByConfig>". A name with no dot is
        // kept whole, because lastIndexOf returns -1 and the substring starts at 0.
        final String prettySchemeName = schemeName.substring(schemeName.lastIndexOf('.') + 1);
        mResolutionChain.append(prettySchemeName).append(":").append(status).append(">");
    }

    /**
     * Walks the candidates in list order, so earlier entries win. Each candidate is filtered by
     * its config, then created by reflection, then asked whether it can run on this device. Every
     * outcome is recorded in the resolution chain, and a PlaybackException is thrown if nothing is
     * accepted.
     */
    @Nonnull
    @VisibleForTesting
    ImmutableList<RendererScheme> resolveSchemes(@Nonnull final Context appContext,
                                                 @Nonnull final DeviceIdentity identity,
                                                 @Nonnull final List<Entry<String, WhitelistBlacklistAvailabilityConfig>> schemes)
            throws MediaException {

        Preconditions.checkNotNull(appContext, "appContext");
        Preconditions.checkNotNull(identity, "identity");
        Preconditions.checkNotNull(schemes, "schemes");

        final ImmutableList.Builder<RendererScheme> schemeBuilder = ImmutableList.builder();

        // Resolve the schemes in order; stop after the first available one unless
        // multi renderer scheme resolution is enabled
        for (int i = 0; i < schemes.size(); i++) {
            final Entry<String, WhitelistBlacklistAvailabilityConfig> entry = schemes.get(i);
            final String qualifiedSchemeName = entry.getKey();
            final WhitelistBlacklistAvailabilityConfig schemeConfig = entry.getValue();

            // Apply server-side config and weblab filters
            if (!schemeConfig.isAvailableForDevice(identity)) {
                DLog.logf("Skipping %s because it is disabled by server config or weblab", qualifiedSchemeName);
                appendToResolutionChainString(qualifiedSchemeName, OFF_BY_CONFIG);
                continue;
            }

            // Creation happens only for candidates that passed the config filter, so schemes
            // disabled by config are never instantiated here.
            final RendererScheme scheme = mFactory.createScheme(qualifiedSchemeName);

            if (scheme != null) {
                // The scheme's own runtime check; its status string is recorded in the chain
                // whether or not it passes.
                final AvailabilityStatus availability = scheme.isAvailable(appContext, identity);
                if (availability.isAvailable()) {
                    final String simpleClassName = scheme.getClass().getSimpleName();
                    appendToResolutionChainString(qualifiedSchemeName, availability.toString());
                    DLog.logf("Adding %s to renderer scheme list", simpleClassName);

                    schemeBuilder.add(scheme);
                    // With multi-resolution off, the break leaves later candidates unvisited, so
                    // they add nothing to the resolution chain.
                    if (!mIsMultiRendererSchemeResolutionEnabled) {
                        // Only add a single scheme
                        DLog.warnf("Multi renderer scheme resolution is disabled.");
                        break;
                    }
                } else {
                    DLog.logf("Skipping %s because it is unavailable: %s", qualifiedSchemeName, availability);
                    appendToResolutionChainString(qualifiedSchemeName, availability.toString());
                }
            } else {
                // createScheme returns null when the class is missing or when construction fails,
                // and both cases are recorded with the same status.
                DLog.logf("Skipping %s because it was not found via reflection", qualifiedSchemeName);
                appendToResolutionChainString(qualifiedSchemeName, NOT_FOUND_UPON_REFLECTION);
            }
        }

        final ImmutableList<RendererScheme> availableSchemes = schemeBuilder.build();
        // An empty result is fatal; the message carries the full chain, which shows why each
        // visited candidate was rejected.
        if (availableSchemes.isEmpty()) {
            throw new PlaybackException(PlaybackError.INTERNAL_FATAL_ERROR,
                    String.format("No supported rendering scheme found, Resolution chain: %s", mResolutionChain));
        }

        DLog.logf("Resolved %s renderer schemes: %s", availableSchemes.size(), getResolutionChain());
        return availableSchemes;
    }

    /**
     * Returns four candidates in fixed priority order: MediaCodec/MediaDrm, OMXIL, MediaCodec
     * software PlayReady, then a last candidate whose config flag is the constant true, so its
     * config does not rule it out on that flag.
     */
    @Nonnull
    private List<Entry<String, WhitelistBlacklistAvailabilityConfig>> getAvailableSchemes(@Nonnull final Context appContext,
                                                                                  @Nonnull final DeviceIdentity identity,
                                                                                  boolean isForceSoftwareScheme) {
        // Waits for the identity to finish initializing before its device type ID is read below.
        identity.waitOnInitialized();

        /*
         Enable the MediaCodec/MediaDrm scheme
         1) if the scheme is forced                                     OR
         2) if it is neither an OMXIL nor an Android-3P device          OR
         3) if it's an emulator                                         OR
         4) if it's auto renderer scheme selection
        */

        final String deviceTypeId = identity.getDeviceTypeId();
        // Example: a device in the OMXIL set that is not forced, not an emulator and without auto
        // resolution gets false here and true for OMXIL, so MediaCodec/MediaDrm is switched off
        // for it. A device in neither set gets true, so MediaCodec/MediaDrm stays first in line.
        final boolean isSoftwareSingleSessionDrmEnabled =
                isForceSoftwareScheme
                        || !(OMXIL_RENDERER_SCHEME_DTIDS.contains(deviceTypeId) || ANDROID_3P_DEVICES_DTIDS.contains(deviceTypeId))
                        || mIsEmulator
                        || mIsAutoSchemeResolutionEnabled;
        // Depends only on the device type ID. Forcing software or enabling auto resolution does
        // not switch OMXIL off, so with multi-resolution on, both schemes can be returned.
        final boolean isOmxilSchemeEnabled = OMXIL_RENDERER_SCHEME_DTIDS.contains(deviceTypeId);

        // Enable software PlayReady for Chrome OS devices
        final boolean isMediaCodecSoftwarePlayReadyEnabled =
                mIsChromeOsDetectionEnabled && mConfig.isChromeOs(appContext);

        // Profile string passed to the MediaCodec/MediaDrm profile config together with the shared
        // third-party configuration profile.
        final String hardwareCdm = "HD_HEVC:true;HD:true;HDR:true;UHD_HDR:true";
        final ImmutableList.Builder<Entry<String, WhitelistBlacklistAvailabilityConfig>> schemeBuilder =
                ImmutableList.builder();
        // Each entry pairs a fully qualified class name, loaded later by reflection, with the
        // config that gates it; the last constructor argument is the enable flag computed above.
        schemeBuilder
                // Uses MediaCodec and MediaDrm APIs
                .add(new SimpleImmutableEntry<String, WhitelistBlacklistAvailabilityConfig>(
                        "com.amazon.avod.playback.renderer.mediacodec.MediaCodecMediaDrmRendererScheme",
                        new WhitelistBlacklistAvailabilityProfileConfig("MediaCodecMediaDrm",
                                ThirdPartyConfigurationProfile.getInstance(), hardwareCdm, false,
                                BooleanProfileResultParser.getResultParser(),
                                isSoftwareSingleSessionDrmEnabled)))
                // Uses OMX IL APIs
                .add(new SimpleImmutableEntry<String, WhitelistBlacklistAvailabilityConfig>(
                        "com.amazon.avod.playback.renderer.tate.OMXILRendererScheme",
                        new WhitelistBlacklistAvailabilityConfig("OMXIL", isOmxilSchemeEnabled)))
                // Uses MediaCodec software PlayReady
                .add(new SimpleImmutableEntry<String, WhitelistBlacklistAvailabilityConfig>(
                        "com.amazon.avod.playback.renderer.mediacodec.MediaCodecSoftwarePlayReadyRendererScheme",
                        new WhitelistBlacklistAvailabilityProfileConfig("MediaCodecSoftwarePlayReady",
                                ThirdPartyConfigurationProfile.getInstance(), String.format("%s:%s",
                                ThirdPartyProfileName.SD_MEDIACODEC_SOFTWARE_PLAYREADY, "true"),
                                false, BooleanProfileResultParser.getResultParser(),
                                isMediaCodecSoftwarePlayReadyEnabled)))
                // Uses VisualOn native APIs
                .add(new SimpleImmutableEntry<String, WhitelistBlacklistAvailabilityConfig>(
                        "com.amazon.avod.playback.renderer.visualon.VisualOnRendererScheme",
                        new WhitelistBlacklistAvailabilityConfig("VisualOn", true)));

        return schemeBuilder.build();
    }

    /**
     * Builds the candidate list for this device and resolves it. Any MediaException from
     * resolution is logged and rethrown as an unchecked IllegalStateException, so callers handle
     * no checked exception.
     */
    @Nonnull
    public ImmutableList<RendererScheme> resolveSchemes(@Nonnull final Context appContext,
                                                        @Nonnull final DeviceIdentity identity,
                                                        boolean isForceSoftwareScheme) {
        try {
            final List<Entry<String, WhitelistBlacklistAvailabilityConfig>> availableSchemes =
                    getAvailableSchemes(appContext, identity, isForceSoftwareScheme);

            return resolveSchemes(appContext, identity, availableSchemes);
        } catch (final MediaException e) {
            DLog.exceptionf(e, "Failed to resolve renderer scheme");
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns everything appended so far; after a resolution it lists each visited candidate in
     * order, each entry ending with '>'.
     */
    @Nonnull
    public String getResolutionChain() {
        return mResolutionChain.toString();
    }

    /**
     * Responsible for lazily instantiating {@link RendererScheme} instances via reflection.
     */
    @VisibleForTesting
    public static class RendererSchemeFactory {

        /**
         * Returns an instance of {@link RendererScheme} that has the specified name, if it exists.
         *
         * @param fullyQualifiedSchemeName The fully-qualified name of the {@link RendererScheme} implementation.
         * @return An instance of the {@link RendererScheme} from its canonical name, or {@code null} if not found.
         */
        @Nullable
        public RendererScheme createScheme(@Nonnull final String fullyQualifiedSchemeName) {
            Preconditions.checkNotNull(fullyQualifiedSchemeName, "fullyQualifiedSchemeName");

            RendererScheme scheme = null;

            // Load the specified RendererSchemeImplementation class (return if not found)
            final Class<?> schemeClass;
            try {
                // A missing class yields null instead of an exception, so resolveSchemes can
                // record it and move on to the next candidate.
                schemeClass = Class.forName(fullyQualifiedSchemeName);
            } catch (final ClassNotFoundException e) {
                return scheme;
            }

            // Instantiate the RendererSchemeImplementation class via the default constructor
            // (return if instantiation fails for whatever reason)
            final Object schemeInstance;
            try {
                // Calls the first entry of getConstructors with no arguments. If there is no
                // public constructor, the first one needs arguments, or construction throws, the
                // catch returns null.
                final Constructor<?> constructor = schemeClass.getConstructors()[0];
                schemeInstance = constructor.newInstance();
            } catch (final Exception e) {
                return scheme;
            }

            // Cast the RendererSchemeImplementation to RendererScheme (return if cast fails)
            scheme = CastUtils.castTo(schemeInstance, RendererScheme.class);
            return scheme;
        }
    }
}
