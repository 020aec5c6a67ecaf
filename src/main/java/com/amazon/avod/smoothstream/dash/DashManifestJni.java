/*
 * Wraps a native DASH manifest parser. parse loads and version-checks the native library once,
 * hands the manifest bytes to native code, and returns a DashManifest that holds the resulting
 * 64-bit handle together with this object. Most other public methods take a handle for one level
 * of the native object tree (manifest, period, adaptation set called a stream, representation
 * called a quality level, segment list, segment template or segment durations) and forward it to a
 * static native getter. Most calls run under one shared reentrant lock, which also guards the
 * frame-rate cache and the shared date parser. Timeline values are rescaled from each element's
 * own timescale to 10,000,000 units per second, and releaseManifest frees the native tree and
 * empties the cache.
 */
package com.amazon.avod.smoothstream.dash;

import android.support.annotation.VisibleForTesting;
import android.util.LongSparseArray;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.media.AudioStreamType;
import com.amazon.avod.media.ExternalFourCCMapper;
import com.amazon.avod.media.VideoStreamType;
import com.amazon.avod.media.framework.config.DashConfig;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.smoothstream.DashManifestUtil;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Provides a Java interface to the native manifest parser. All Java APIs are "manifest operations" and
 * work on a 64-bit handle to a native object accepted as the first parameter.
 */
@ThreadSafe
public class DashManifestJni {

    /**
     * The version of our native lib this Java code expects to interface with. Used to make sure
     * native lib and this JNI code are in lock-step.
     */
    private static final String EXPECTED_LIBRARY_VERSION = "2.3";

    /**
     * Value of the native MPD type for a dynamic presentation.
     */
    private static final int MPD_TYPE_DYNAMIC = 1;

    /**
     * Manifest time scale: hundreds of nanoseconds per second.
     */
    private static final long HUNDREDS_OF_NANOS_IN_A_SECOND = 10000000L;

    /**
     * Scheme id that getPeriodEncodeTimeEpochMillis looks for among a period's supplemental
     * properties; it is compared case-insensitively, so any casing of this text in the manifest
     * matches.
     */
    private static final String UTC_TIME_SCHEME_ID_URI = "urn:scte:dash:utc-time";

    /**
     * The 'T' and 'Z' are quoted literals, so the parser reads no zone from the text. The
     * constructor therefore pins the formatter to UTC. Values must carry exactly this layout,
     * including three-digit milliseconds and a trailing Z.
     */
    private static final String RFC_3339_DATE_FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * Index of the first period in a manifest's period list.
     */
    public static final int FIRST_PERIOD_INDEX = 0;

    /**
     * Index of the first adaptation set within a period; isEncrypted inspects only this one per
     * period.
     */
    public static final int FIRST_STREAM_INDEX = 0;

    /**
     * The JNI layer has taken to using 0 to mean NULL, invalid, etc.
     */
    public static final long INVALID_HANDLE_VALUE = 0L;

    /**
     * Used only by initialize, which blocks on it until the native libraries are ready before any
     * native call is made.
     */
    private final PlaybackNativeLibrariesLoader mLibraryLoader;
    /**
     * Supplies the list of valid Atmos supplemental properties at construction and, on every
     * parse, whether object-graph validation is requested from native code.
     */
    private final DashConfig mDashConfig;
    /**
     * Set to true only at the end of a successful initialize and read by parse under mSyncObject.
     * A failed load or version check leaves it false, so the next parse repeats the whole check.
     */
    private boolean mInitialized = false;
    /**
     * Callers of the DASH JNI calls don't specify any synchronization so our class needs to ensure thread safety
     */
    private final Object mSyncObject = new Object();

    /*
    Frame rate in JNI is a string and has to be converted to float.
    Caches already parsed strings to save parsing cost.
     */
    private final LongSparseArray<Float> mCachedQualityLevelFrameRate;

    /*
    Cached valid values for conversion of DD+ codec to ATMOS format.
     */
    private final List<String> mValidAtmosSupplementalProperties;

    /**
     * Debug behavior can be configured through bitfield flags passed to the
     * parse() method of the JNI manifest.
     */
    public static class BehaviorFlags {
        /**
         * No debug behavior requested from the native parser.
         */
        public static final int MANIFEST_FLAGS_NONE = 0;
        /**
         * Asks the native parser to validate the object graph it built; chosen in parse when
         * DashConfig enables it.
         */
        public static final int MANIFEST_FLAGS_VALIDATE_OBJECT_GRAPH = 1;
    }

    /**
     * Parser for UTC time values of period supplemental properties.
     */
    private final SimpleDateFormat mRFC_3339_DATE_FORMAT;

    /**
     * Production entry point, which binds the instance to the process-wide DashConfig singleton;
     * the package-private constructor below lets a different config be injected.
     */
    public DashManifestJni(@Nonnull final PlaybackNativeLibrariesLoader libraryLoader) {
        this(libraryLoader, DashConfig.getInstance());
    }

    @VisibleForTesting
    DashManifestJni(@Nonnull final PlaybackNativeLibrariesLoader libraryLoader,
                    @Nonnull final DashConfig dashConfig) {
        // Null loader or config fails fast with NullPointerException here instead of on the first
        // parse.
        mLibraryLoader = Preconditions.checkNotNull(libraryLoader);
        mCachedQualityLevelFrameRate = new LongSparseArray<>();
        // One formatter is shared by all calls. SimpleDateFormat keeps mutable parse state, so it
        // is only used inside getPeriodEncodeTimeEpochMillis while mSyncObject is held.
        mRFC_3339_DATE_FORMAT = new SimpleDateFormat(RFC_3339_DATE_FORMAT_PATTERN);
        // Needed because the pattern treats Z as literal text; without this the default device
        // zone would shift every parsed instant.
        mRFC_3339_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        mDashConfig = Preconditions.checkNotNull(dashConfig, "dashConfig");
        // Fetched once here instead of on each codec lookup, so convertCodecToFourCC iterates this
        // stored list.
        mValidAtmosSupplementalProperties = mDashConfig.getValidAtmosSupplementalProperties();
    }

    /**
     * These four helpers only reject the zero sentinel with IllegalStateException. A non-zero
     * handle from a released manifest or of the wrong level passes unchecked, so callers must
     * supply live handles of the right kind.
     */
    private void checkManifestHandle(final long manifestHandle) {
        Preconditions.checkState(manifestHandle != INVALID_HANDLE_VALUE, "Need to parse the manifest first");
    }

    private void checkPeriodHandle(final long periodHandle) {
        Preconditions.checkState(periodHandle != INVALID_HANDLE_VALUE, "Invalid period handle");
    }

    private void checkQualityLevelHandle(final long qualityLevelHandle) {
        Preconditions.checkState(qualityLevelHandle != INVALID_HANDLE_VALUE, "Invalid quality level handle");
    }

    private void checkStreamHandle(final long streamHandle) {
        Preconditions.checkState(streamHandle != INVALID_HANDLE_VALUE, "Invalid stream handle");
    }

    /**
     * Maps a codecs string to a FourCC. Audio mapping is tried first; only when the codec is not a
     * known audio type is video mapping tried. Null is returned when neither mapper recognises it,
     * and that null flows out through getQualityLevelFourCC.
     */
    @Nullable
    @VisibleForTesting
    String convertCodecToFourCC(@Nonnull final String codec, @Nonnull final List<SupplementalProperty> supplementalPropertyList) {

        String fourcc = null;
        // Both arguments are required; a null codec or list throws NullPointerException before any
        // mapping.
        Preconditions.checkNotNull(codec, "codec");
        Preconditions.checkNotNull(supplementalPropertyList, "supplementalPropertyList");

        // Lower-casing with the default locale makes the mapper lookup case-insensitive, so "EC-3"
        // and "ec-3" map alike.
        final String codecString = codec.toLowerCase(Locale.getDefault());

        // First, check whether this is an audio stream type
        AudioStreamType streamType = ExternalFourCCMapper.INSTANCE.mapAudioCodecToStreamType(codecString);
        if (streamType != null) {

            // Only the DDP type can be upgraded; every other audio type keeps its own FourCC
            // regardless of supplemental properties.
            if (streamType == AudioStreamType.DDP) {
                // The DD+ audio stream can also be played with the Atmos decoder, so let's check that first
                for (final SupplementalProperty supplementalProperty : supplementalPropertyList) {
                    // Each property is rendered as "schemeIdUri,value" and matched by substring. A
                    // configured entry counts when it contains this text, for example entry
                    // "a,b;c,d" matches a property with scheme "c" and value "d". Property order
                    // decides nothing beyond which match is found first, since any match gives the
                    // same result.
                    final String property = String.format("%s,%s",
                            supplementalProperty.getSchemeIdUri(), supplementalProperty.getValue());
                    DLog.devf("DD+ track supplemental property tag: %s", property);

                    // Check whether the property matches one of the valid Atmos properties
                    for (final String validAtmosSupplementalProperty : mValidAtmosSupplementalProperties) {
                        // On the first match the inner loop breaks, and the outer check below ends
                        // the scan of the remaining properties.
                        if (validAtmosSupplementalProperty.contains(property)) {
                            streamType = AudioStreamType.ATMOS;
                            break;
                        }
                    }

                    if (streamType == AudioStreamType.ATMOS) {
                        break;
                    }
                }
            }

            // streamType is non-null here: either the mapper's result or ATMOS after an upgrade.
            fourcc = streamType.getFourCC();

        } else { // Try video stream
            final VideoStreamType videoStreamType = ExternalFourCCMapper.INSTANCE.mapVideoCodecToStreamType(codecString);
            if (videoStreamType != null) {
                fourcc = videoStreamType.getFourCC();
            }
        }

        return fourcc;
    }

    @Nonnull
    private StreamType getAdaptationSetType(final long adaptationSetHandle) {
        final String mimeType = getAdaptationSetMimeType(adaptationSetHandle);
        if (mimeType.equalsIgnoreCase("video/mp4")) {
            return StreamType.VIDEO;
        } else if (mimeType.equalsIgnoreCase("audio/mp4")) {
            return StreamType.AUDIO;
        } else if (mimeType.equalsIgnoreCase("application/mp4")) {
            return StreamType.SUBTITLES;
        } else {
            return StreamType.UNSUPPORTED;
        }
    }

    @Nullable
    private SupplementalProperty getSupplementalProperty(final long qualityHandle, final int propertyIndex) {
        SupplementalProperty supplementalProperty = null;
        synchronized (mSyncObject) {
            checkStreamHandle(qualityHandle);
            final long propertyHandle = getRepresentationSupplementalProperty(qualityHandle, propertyIndex);
            if (propertyHandle != INVALID_HANDLE_VALUE) {
                final String schemeIdUri = getSupplementalPropertySchemeIdUri(propertyHandle);
                final String value = getSupplementalPropertyValue(propertyHandle);
                if (schemeIdUri != null && value != null) {
                    supplementalProperty = new SupplementalProperty(schemeIdUri, value);
                }
            }
            return supplementalProperty;
        }
    }

    /**
     * Count of supplemental properties on a representation; used to bound the index loop in
     * getQualityLevelFourCC.
     */
    private int getSupplementalPropertyCount(final long qualityHandle) {
        synchronized (mSyncObject) {
            checkQualityLevelHandle(qualityHandle);
            return getRepresentationSupplementalPropertyCount(qualityHandle);
        }
    }

    /**
     * Period-level counterpart of the representation count, bounding the loop in
     * getPeriodEncodeTimeEpochMillis.
     */
    private int getSupplementalPropertyCountFromPeriod(final long periodHandle) {
        synchronized (mSyncObject) {
            checkPeriodHandle(periodHandle);
            return getPeriodSupplementalPropertyCount(periodHandle);
        }
    }

    @Nullable
    private SupplementalProperty getSupplementalPropertyFromPeriod(final long periodHandle,
                                                                   final int propertyIndex) {
        SupplementalProperty supplementalProperty = null;
        synchronized (mSyncObject) {
            checkPeriodHandle(periodHandle);
            final long propertyHandle = getPeriodSupplementalProperty(periodHandle, propertyIndex);
            if (propertyHandle != INVALID_HANDLE_VALUE) {
                final String schemeIdUri = getSupplementalPropertySchemeIdUri(propertyHandle);
                final String value = getSupplementalPropertyValue(propertyHandle);
                if (schemeIdUri != null && value != null) {
                    supplementalProperty = new SupplementalProperty(schemeIdUri, value);
                }
            }
            return supplementalProperty;
        }
    }

    /**
     * Runs only from parse while mSyncObject is held, so two threads cannot both load and check at
     * once. The version must equal EXPECTED_LIBRARY_VERSION exactly; a mismatch throws
     * IllegalStateException instead of ContentException.
     */
    private void initialize() throws ContentException {

        // Blocks until the loader finishes. A false result becomes ERROR_LOADING_NATIVE_LIBRARIES
        // and no native method is called, since none could link yet.
        if (!mLibraryLoader.waitForInitialization()) {
            throw new ContentException(ContentException.ContentError.ERROR_LOADING_NATIVE_LIBRARIES,
                    "Failed to load the playback native libraries!");
        }

        // First native call, made only after loading succeeded; its result and the compile time
        // are logged before the check so a mismatch is still visible in logs.
        final String libraryVersion = getNativeLibraryVersion();
        DLog.logf("%s library: version %s, compile time %s",
                "AIVDash",
                libraryVersion, getNativeCodeCompileTime());
        Preconditions.checkState(libraryVersion.equals(EXPECTED_LIBRARY_VERSION),
                "FATAL DEPLOYMENT ERROR: This AIV app is built to run with version %s of the lib%s.so " +
                "library, but version %s was found on this device",
                EXPECTED_LIBRARY_VERSION, "AIVDash",
                libraryVersion);
        // Reached only when both the load and the version check passed.
        mInitialized = true;
    }

    /**
     * Parses a DASH manifest. If successful, it will return the address of a native manifest object.
     * Otherwise it will throw an exception with an appropriate message.
     */
    private static native long parse(@Nonnull final ByteBuffer manifestByteBuffer,
                                     final int manifestSizeInBytes,
                                     final int flagBitfield) throws ContentException;

    /**
     * Frees the native manifest; after this every handle derived from it must no longer be used.
     */
    private static native void release(long manifestAddress);

    @Nullable
    private static native String getPeriodId(long periodHandle);

    @Nullable
    private static native String getPeriodPeriodAssetIdentifierSchemeIdUri(final long periodHandle);

    @Nullable
    private static native String getPeriodPeriodAssetIdentifierValue(final long periodHandle);

    private static native long getPeriodStart(long periodHandle);

    private static native String getProtectionValue(long protectionHandle);

    private static native String getProtectionSchemeIdUri(long protectionHandle);

    private static native String getProtectionDefaultKid(long protectionHandle);

    private static native String getProtectionPssh(long protectionHandle);

    private static native String getMpdAvailabilityStartTime(long manifestAddress);

    private static native long getMpdMediaPresentationDuration(long manifestAddress);

    private static native long getMpdMinBufferTime(long manifestAddress);

    /**
     * Returns the type attribute from the manifest
     *
     * 1 = dynamic
     */
    private static native int getMpdType(long manifestAddress);

    private static native long getMpdSuggestedPresentationDelay(long manifestAddress);

    private static native long getMpdMinimumUpdatePeriod(long manifestAddress);

    private static native long getMpdTimeShiftBufferDepth(long manifestAddress);

    private static native String getMpdSchemaLocation(long manifestAddress);

    private static native String getMpdBaseUrl(long manifestAddress);

    private static native String getMpdProfiles(long manifestAddress);

    /**
     * offset is the period index within the manifest.
     */
    private static native long getMpdPeriod(long manifestAddress, int offset);

    private static native int getMpdPeriodCount(long manifestAddress);

    private static native String getPeriodBaseUrl(long periodAddress);

    private static native boolean getMpdIsPattermTemplateManifest(long manifestAddress);

    private static native long getPeriodAdaptationSet(long periodAddress, int offset);

    private static native int getPeriodAdaptationSetCount(long periodAddress);

    /**
     * Gets a protection.
     *
     * @param adaptationSetAddress the adaptation set address.
     * @param offset the offset into the array of protection addresses.
     *
     * @return address to get the protection.
     */
    private static native long getAdaptationSetProtection(long adaptationSetAddress, int offset);

    private static native int getAdaptationSetProtectionCount(long adaptationSetAddress);

    private static native int getPeriodAdaptationSetGroup(long periodAddress);

    private static native long getAdaptationSetSegmentDurations(long adaptationSetAddress);

    /**
     * Gets the stream representation given the stream address and offset value.
     *
     * @param streamAddress address to get the representation of a stream
     * @param offset the offset into the array of representation addresses.
     *
     * @return address to get the manifest stream representation(closely linked to a quality level).
     */
    private static native long getAdaptationSetRepresentation(long streamAddress, int offset);

    /**
     * @return number of representation in a stream.
     */
    private static native int getAdaptationSetRepresentationCount(long streamAddress);


    private static native boolean getAdaptationSetSegmentAlignment(final long adaptationSetHandle);

    private static native boolean getAdaptationSetSubsegmentAlignment(final long adaptationSetHandle);

    private static native int getAdaptationSetStartWithSap(final long adaptationSetHandle);

    private static native int getAdaptationSetSubsegmentStartsWithSap(final long adaptationSetHandle);

    private static native String getAdaptationSetAudioTrackId(final long adaptationSetHandle);

    private static native boolean getAdaptationSetBitstreamSwitching(final long adaptationSetHandle);

    private static native String getAdaptationSetLanguage(final long adaptationSetHandle);

    private static native String getAdaptationSetMimeType(final long adaptationSetHandle);

    private static native String getAdaptationSetBaseUrl(final long adaptationSetHandle);

    private static native String getAdaptationSetAspectRatio(final long adaptationSetHandle);

    private static native String getAdaptationSetContentType(final long adaptationSetHandle);

    private static native long getFragmentSize(long streamAddress, int qualityLevelIndex, int chunkIndex);

    private static native String getRange(long streamAddress, int qualityLevelIndex, int chunkIndex);

    private static native long getSegmentListInitRangeBegin(final long segmentListAddress);

    private static native long getSegmentListInitRangeEnd(final long segmentListAddress);

    private static native long getSegmentListMediaRangeBegin(final long segmentListAddress, final int index);

    private static native long getSegmentListMediaRangeEnd(final long segmentListAddress, final int index);

    private static native int getSegmentListMediaRangeCount(final long segmentListAddress);

    private static native int getSegmentListTimescale(final long segmentListAddress);

    private static native int getSegmentListDuration(final long segmentListAddress);

    private static native int getSegmentDurationsCount(final long segmentDurationsHandle);

    private static native long getSegmentDurationTimestamp(final long segmentDurationsHandle, final int index);

    private static native int getSegmentDuration(final long segmentDurationsHandle, final int index);

    private static native int getSegmentDurationsTimescale(final long segmentDurationsHandle);

    private static native long getRepresentationSegmentList(long qualityLevelAddress);

    private static native long getRepresentationSegmentTemplate(long qualityLevelAddress);

    private static native String getSegmentTemplateMedia(final long segmentTemplateHandle);

    private static native String getSegmentTemplateInitialization(final long segmentTemplateHandle);

    private static native int getSegmentTemplateTimescale(final long segmentTemplateHandle);

    private static native int getSegmentTemplateStartNumber(final long segmentTemplateHandle);

    private static native int getSegmentTimelineCount(final long segmentTemplateHandle);

    private static native int getSegmentTimelineChunkCount(final long segmentTemplateHandle);

    private static native long getSegmentTimelineTime(final long segmentTemplateHandle, final int index);

    private static native long getSegmentTimelineTimeOffset(final long segmentTemplateHandle, final int index);

    private static native int getSegmentTimelineDuration(final long segmentTemplateHandle, final int index);

    private static native int getSegmentTimelineRepeat(final long segmentTemplateHandle, final int index);

    private static native String getRepresentationStorageAspectRatio(final long qualityHandle);

    private static native String getRepresentationBaseUrl(final long qualityLevelAddress);

    private static native String getRepresentationId(final long qualityLevelAddress);

    private static native String getRepresentationFrameRate(final long qualityLevelAddress);

    private static native String getRepresentationCodecPrivateData(final long qualityLevelAddress);

    private static native int getRepresentationHeight(final long qualityLevelAddress);

    private static native int getRepresentationWidth(final long qualityLevelAddress);

    private static native int getRepresentationBandwidth(final long qualityLevelAddress);

    private static native int getRepresentationSupplementalPropertyCount(final long qualityLevelAddress);

    private static native long getRepresentationSupplementalProperty(final long qualityLevelAddress,
                                                                     final int index);

    private static native int getPeriodSupplementalPropertyCount(final long periodAddress);

    private static native long getPeriodSupplementalProperty(final long periodAddress,
                                                             final int index);

    private static native String getSupplementalPropertySchemeIdUri(final long supplementalPropertyHandle);

    private static native String getSupplementalPropertyValue(final long supplementalPropertyHandle);

    private static native int getRepresentationAudioSamplingRate(final long qualityLevelAddress);

    private static native String getRepresentationCodecs(final long qualityLevelAddress);

    private static native long getRepresentationAudioChannelConfiguration(final long qualityLevelAddress);

    private static native String getAudioChannelConfigurationSchemeIdUri(final long audioChannelConfigurationHandle);

    private static native String getAudioChannelConfigurationValue(final long audioChannelConfigurationHandle);

    private static native String getNativeLibraryVersion();

    private static native String getNativeCodeCompileTime();

    /**
     * isPlayReady selects which DRM system's protection header is returned; getProtectionHeader
     * always passes false for the last flag.
     */
    private static native String getPssh(final long manifestHandle, final boolean isPlayReady,
                                         final boolean flag);

    /** Return availableStream */
    public long getAvailableStream(final long manifestHandle, final int periodIndex, final int streamIndex) {
        synchronized (mSyncObject) {
            checkManifestHandle(manifestHandle);
            if (getMpdPeriodCount(manifestHandle) == 0) {
                return INVALID_HANDLE_VALUE;
            }
            return getPeriodAdaptationSet(getMpdPeriod(manifestHandle, periodIndex), streamIndex);
        }
    }

    /**
     * @return  The number of streams available in the given period of this manifest.
     */
    public int getAvailableStreamCount(final long manifestHandle, final int periodIndex) {
        synchronized (mSyncObject) {
            checkManifestHandle(manifestHandle);
            final int periodCount = getMpdPeriodCount(manifestHandle);
            if (periodCount == 0 || periodIndex >= periodCount) {
                return 0;
            }
            return getPeriodAdaptationSetCount(getMpdPeriod(manifestHandle, periodIndex));
        }
    }

    @Nullable
    public String getAvailabilityStartTimeUTC(final long manifestHandle) {
        synchronized (mSyncObject) {
            checkManifestHandle(manifestHandle);
            return getMpdAvailabilityStartTime(manifestHandle);
        }
    }

    /**
     * Returns the representation's own BaseURL only; getBaseUrl is where the adaptation set,
     * period and MPD levels are consulted.
     */
    public String getBaseUrlFromRepresentation(final long qualityLevelHandle) {
        synchronized (mSyncObject) {
            checkQualityLevelHandle(qualityLevelHandle);
            return getRepresentationBaseUrl(qualityLevelHandle);
        }
    }

    @Nullable
    public String getDefaultKeyId(long streamHandle) {
        synchronized (mSyncObject) {
            checkStreamHandle(streamHandle);

            final int protectionCount = getAdaptationSetProtectionCount(streamHandle);
            for (int i = 0; i < protectionCount; i++) {
                final long protectionHandle = getAdaptationSetProtection(streamHandle, i);
                final String defaultKid = getProtectionDefaultKid(protectionHandle);

                if (!Strings.isNullOrEmpty(defaultKid)) {
                    return defaultKid;
                }
            }
            return null;
        }
    }

    /**
     * Returns the native PSSH for the whole manifest. Only PLAYREADY selects the PlayReady
     * variant; every other DrmScheme value takes the other branch.
     */
    public String getProtectionHeader(final long manifestHandle, @Nonnull final DrmScheme drmScheme) {
        synchronized (mSyncObject) {
            checkManifestHandle(manifestHandle);
            return getPssh(manifestHandle, drmScheme == DrmScheme.PLAYREADY, false);
        }
    }

    @Nullable
    Float getQualityLevelFrameRate(long qualityLevelHandle) {
        synchronized (mSyncObject) {
            // Same check as checkQualityLevelHandle; the frame-rate cache is keyed by this handle,
            // so the zero key is kept out of it.
            Preconditions.checkState(qualityLevelHandle != INVALID_HANDLE_VALUE, "Invalid quality level handle");
            // frameRate comes from the DASH manifest to the QualityLevel as a String.
            // frameRate String can be of the form 25 or 25/2 so needs to be converted
            // to a float.
            if (mCachedQualityLevelFrameRate.indexOfKey(qualityLevelHandle) < 0) {
                final String frameRateString = getRepresentationFrameRate(qualityLevelHandle);

                if (!Strings.isNullOrEmpty(frameRateString)) {
                    // Text after a second slash, as in "1/2/3", is ignored because only parts 0
                    // and 1 are read.
                    final String[] frameRateFraction = frameRateString.split("/");
                    if (frameRateFraction.length > 1 && !frameRateFraction[1].equals("0")) {
                        // frameRateString is of the form "x/y" so calculate it.
                        mCachedQualityLevelFrameRate.append(qualityLevelHandle,
                                Float.valueOf(frameRateFraction[0]) / Float.valueOf(frameRateFraction[1]));
                    } else {
                        // frameRate is of the form "x".
                        mCachedQualityLevelFrameRate.append(qualityLevelHandle,
                                Float.valueOf(frameRateFraction[0]));
                    }
                }
            }
            // LongSparseArray.get returns null for a missing key, which is how the empty-string
            // case reaches the caller.
            return mCachedQualityLevelFrameRate.get(qualityLevelHandle);
        }
    }

    /**
     * Gathers the representation's codecs string and its complete supplemental properties, then
     * lets convertCodecToFourCC pick the FourCC. The nested helpers take the same monitor again,
     * which Java's reentrant locking allows.
     */
    public String getQualityLevelFourCC(long qualityLevelHandle) {
        synchronized (mSyncObject) {
            checkQualityLevelHandle(qualityLevelHandle);
            final String codec = getRepresentationCodecs(qualityLevelHandle);
            final int supplementalPropertyCount = getSupplementalPropertyCount(qualityLevelHandle);

            final List<SupplementalProperty> supplementalPropertyList = Lists.newArrayList();
            for (int i = 0; i < supplementalPropertyCount; ++i) {
                SupplementalProperty supplementalProperty = getSupplementalProperty(qualityLevelHandle, i);
                if (supplementalProperty != null) {
                    supplementalPropertyList.add(supplementalProperty);
                }
            }
            return convertCodecToFourCC(codec, supplementalPropertyList);
        }
    }

    /**
     * Sampling rate exactly as the native representation reports it.
     */
    public int getQualityLevelSampleRate(final long qualityLevelHandle) {
        synchronized (mSyncObject) {
            checkQualityLevelHandle(qualityLevelHandle);
            return getRepresentationAudioSamplingRate(qualityLevelHandle);
        }
    }

    /**
     * Validates the handle, then always reports 0; the manifest holds no audio tag that is read
     * here.
     */
    public int getQualityLevelAudioTag(final long qualityLevelHandle) {
        synchronized (mSyncObject) {
            checkQualityLevelHandle(qualityLevelHandle);
            return 0;
        }
    }

    /**
     * Parses the number of audio channels from the audio channel configuration value; 0 if absent or not a number.
     */
    public int getQualityLevelNumChannels(final long qualityLevelHandle) {
        final String audioChannelConfiguration = getAudioChannelConfiguration(qualityLevelHandle);
        int numChannels = 0;
        if (audioChannelConfiguration != null) {
            try {
                numChannels = Integer.parseInt(audioChannelConfiguration);
            } catch (NumberFormatException e) {
                numChannels = 0;
            }
        }

        return numChannels;
    }

    /**
     * Validates the handle, then always reports 0 bits per sample.
     */
    public int getQualityLevelBitsPerSample(final long qualityLevelAddress) {
        synchronized (mSyncObject) {
            checkQualityLevelHandle(qualityLevelAddress);
            return 0;
        }
    }

    /**
     * Timescale from the representation's segment list, or 0 when it has none; template-based
     * representations need getQualityLevelTimeScaleFromSegmentTemplate instead.
     */
    public long getQualityLevelTimeScale(final long qualityLevelHandle) {
        synchronized (mSyncObject) {
            checkQualityLevelHandle(qualityLevelHandle);

            long timeScale = 0;
            final long segmentList = getRepresentationSegmentList(qualityLevelHandle);
            if (segmentList != 0) {
                timeScale = getSegmentListTimescale(segmentList);
            }

            return timeScale;
        }
    }

    /**
     * Timescale from the representation's segment template, or 0 when it has none.
     */
    public long getQualityLevelTimeScaleFromSegmentTemplate(final long qualityLevelHandle) {
        synchronized (mSyncObject) {
            checkQualityLevelHandle(qualityLevelHandle);

            long timeScale = 0;
            final long segmentTemplate = getRepresentationSegmentTemplate(qualityLevelHandle);
            if (segmentTemplate != 0) {
                timeScale = getSegmentTemplateTimescale(segmentTemplate);
            }

            return timeScale;
        }
    }

    /**
     * Validates the handle, then always reports 0 for the NAL unit length field size.
     */
    public int getQualityLevelNalUnitLengthField(final long qualityLevelHandle) {
        synchronized (mSyncObject) {
            checkQualityLevelHandle(qualityLevelHandle);
            return 0;
        }
    }

    /**
     * Width and height come from the representation's attributes, so the "max" values are that
     * single representation's dimensions.
     */
    public int getQualityLevelMaxWidth(final long qualityLevelHandle) {
        synchronized (mSyncObject) {
            checkQualityLevelHandle(qualityLevelHandle);
            return getRepresentationWidth(qualityLevelHandle);
        }
    }

    public int getQualityLevelMaxHeight(final long qualityLevelHandle) {
        synchronized (mSyncObject) {
            checkQualityLevelHandle(qualityLevelHandle);
            return getRepresentationHeight(qualityLevelHandle);
        }
    }

    /**
     * Bandwidth attribute of the representation, reported as bitrate.
     */
    public int getQualityLevelBitrate(final long qualityLevelHandle) {
        synchronized (mSyncObject) {
            checkQualityLevelHandle(qualityLevelHandle);
            return getRepresentationBandwidth(qualityLevelHandle);
        }
    }

    /**
     * The explicit state check is equivalent to checkQualityLevelHandle.
     */
    public String getQualityLevelCodecData(long qualityLevelHandle) {
        synchronized (mSyncObject) {
            Preconditions.checkState(qualityLevelHandle != INVALID_HANDLE_VALUE, "Invalid quality level handle");
            return getRepresentationCodecPrivateData(qualityLevelHandle);
        }
    }

    public String getQualityStorageAspectRatio(long qualityLevelHandle) {
        synchronized (mSyncObject) {
            checkQualityLevelHandle(qualityLevelHandle);
            return getRepresentationStorageAspectRatio(qualityLevelHandle);
        }
    }

    /**
     * Template start number, or 0 when the representation has no segment template.
     */
    public int getQualityLevelChunkStartNumber(final long qualityLevelHandle) {
        synchronized (mSyncObject) {
            checkQualityLevelHandle(qualityLevelHandle);

            int startNumber = 0;
            final long segmentTemplate = getRepresentationSegmentTemplate(qualityLevelHandle);
            if (segmentTemplate != 0) {
                startNumber = getSegmentTemplateStartNumber(segmentTemplate);
            }

            return startNumber;
        }
    }

    /**
     * Returns the size in bytes of the init range of the segment list, or -1 if there is no segment list.
     */
    public int getQualityLevelInitFragmentSize(final long qualityLevelHandle) {
        synchronized (mSyncObject) {
            checkQualityLevelHandle(qualityLevelHandle);

            int initFragmentSize = -1;
            final long segmentList = getRepresentationSegmentList(qualityLevelHandle);
            if (segmentList != 0) {
                // The init range is inclusive at both ends, hence the +1: begin 0 and end 1023
                // give 1024 bytes. Ints.checkedCast throws IllegalArgumentException if the size
                // does not fit in an int.
                initFragmentSize = Ints.checkedCast(getSegmentListInitRangeEnd(segmentList)
                        - getSegmentListInitRangeBegin(segmentList) + 1L);
            }

            return initFragmentSize;
        }
    }

    /**
     * Formats the inclusive init byte range as "begin-end", for example "0-1023"; the empty string
     * signals that there is no segment list.
     */
    public String getQualityLevelInitRange(final long qualityLevelHandle) {
        synchronized (mSyncObject) {
            checkQualityLevelHandle(qualityLevelHandle);

            String initRange = "";
            final long segmentList = getRepresentationSegmentList(qualityLevelHandle);
            if (segmentList != 0) {
                initRange = String.format("%d-%d", getSegmentListInitRangeBegin(segmentList),
                        getSegmentListInitRangeEnd(segmentList));
            }

            return initRange;
        }
    }

    /* Returns the media presentation duration of the manifest */
    public long getManifestDuration(long manifestHandle) {
        synchronized (mSyncObject) {
            checkManifestHandle(manifestHandle);
            return getMpdMediaPresentationDuration(manifestHandle);
        }
    }

    /**
     * The unit into which every chunk timestamp, offset and duration below is converted:
     * 10,000,000 ticks per second.
     */
    public long getManifestTimeScale() {
        return HUNDREDS_OF_NANOS_IN_A_SECOND;
    }

    /**
     *  Returns the timeShiftBufferDepth of the presentation.
     */
    public long getTimeShiftBufferDepth(long manifestHandle) {
        synchronized (mSyncObject) {
            checkManifestHandle(manifestHandle);
            return getMpdTimeShiftBufferDepth(manifestHandle);
        }
    }

    /**
     * True if this is a dynamic presentation, false otherwise.
     */
    public boolean isDynamic(final long manifestHandle) {
        synchronized (mSyncObject) {
            checkManifestHandle(manifestHandle);
            // Only type value 1 counts as dynamic; every other value, including an absent type, is
            // treated as static.
            return (getMpdType(manifestHandle) == MPD_TYPE_DYNAMIC);
        }
    }

    /**
     * True is this presentation is encrypted (protected with some DRM system), false otherwise.
     */
    public boolean isEncrypted(long manifestHandle) {
        // Checks only the first adaptation set of each period and returns true at the first one
        // with any protection entry. With no periods the loop does not run and the result is
        // false.
        synchronized (mSyncObject) {
            checkManifestHandle(manifestHandle);

            // just look at whether the first stream of any period has one or more protections
            for (int periodIndex = 0; periodIndex < getPeriodCount(manifestHandle); periodIndex++ ) {
                long qualityLevelHandle = getAvailableStream(manifestHandle, periodIndex, FIRST_STREAM_INDEX);

                final int protectionCount = getAdaptationSetProtectionCount(qualityLevelHandle);
                if (protectionCount > 0) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * True if the codecs of this quality level are HEVC profile 2 ("hev1.2." or "hvc1.2."), false otherwise.
     */
    public boolean isHdr(long qualityLevelHandle) {
        synchronized (mSyncObject) {
            checkQualityLevelHandle(qualityLevelHandle);
            return isHdr(getRepresentationCodecs(qualityLevelHandle));
        }
    }

    @VisibleForTesting
    boolean isHdr(@Nullable String codecs) {
        if (codecs == null) {
            return false;
        }
        // The lower-casing makes "HVC1.2.4" and "hvc1.2.4" both count, while a profile other than
        // 2, such as "hvc1.1.6", does not.
        final String formattedCodecs = codecs.toLowerCase();
        return (
                formattedCodecs.contains("hev1.2.") ||
                        formattedCodecs.contains("hvc1.2.")
        );
    }

    /**
     * Passes the native flag through unchanged.
     */
    public boolean isPattermTemplateManifest(long manifestHandle) {
        synchronized (mSyncObject) {
            checkManifestHandle(manifestHandle);
            return getMpdIsPattermTemplateManifest(manifestHandle);
        }
    }

    /**
     * True if the first representation of the stream has a segment list.
     */
    public boolean isSegmentListBased(final long qualityLevelHandle) {
        synchronized (mSyncObject) {
            checkStreamHandle(qualityLevelHandle);
            final long representationHandle = getAdaptationSetRepresentation(qualityLevelHandle, 0);
            Preconditions.checkState(representationHandle != INVALID_HANDLE_VALUE, "Invalid representation handle");
            return (INVALID_HANDLE_VALUE != getRepresentationSegmentList(representationHandle));
        }
    }

    /**
     * Pure negation, so any stream without a segment list counts as template-based, and the same
     * precondition applies.
     */
    public boolean isSegmentTemplateBased(long streamHandle) {
        return !isSegmentListBased(streamHandle);
    }

    /**
     * The front margin is the MPD's suggestedPresentationDelay, returned raw.
     */
    public long getFrontMargin(long manifestHandle) {
        synchronized (mSyncObject) {
            checkManifestHandle(manifestHandle);
            return getMpdSuggestedPresentationDelay(manifestHandle);
        }
    }

    /**
     * Resolves the base URL from the most specific level that has one: AdaptationSet, then Period, then MPD.
     */
    @Nullable
    String getBaseUrl(long manifestHandle, long periodHandle, long streamHandle) {
        synchronized (mSyncObject) {
            String baseUrl = getAdaptationSetBaseUrl(streamHandle);
            if (!Strings.isNullOrEmpty(baseUrl)) {
                DLog.devf("BaseUrl from AdaptationSet %s", baseUrl);
            } else {
                baseUrl = getPeriodBaseUrl(periodHandle);
                if (!Strings.isNullOrEmpty(baseUrl)) {
                    DLog.devf("BaseUrl from Period %s", baseUrl);
                } else {
                    baseUrl = getMpdBaseUrl(manifestHandle);
                    DLog.devf("BaseUrl from MPD %s", baseUrl);
                }
            }

            return baseUrl;
        }
    }

    /**
     * Native lookup of the period at periodIndex; the index is not range-checked here.
     */
    public long getPeriodHandle(long manifestHandle, int periodIndex) {
        synchronized (mSyncObject) {
            checkManifestHandle(manifestHandle);
            return getMpdPeriod(manifestHandle, periodIndex);
        }
    }

    @Nullable
    public AssetIdentifier getAssetIdentifier(long periodHandle) {
        synchronized (mSyncObject) {
            final String schemeIdUri = getPeriodPeriodAssetIdentifierSchemeIdUri(periodHandle);
            final String value = getPeriodPeriodAssetIdentifierValue(periodHandle);
            if (schemeIdUri == null || value == null) {
                return null;
            }
            return new AssetIdentifier(periodHandle, schemeIdUri, value);
        }
    }

    /**
     * offset selects a representation within the adaptation set; its range is not checked here.
     */
    public long getStreamQualityLevel(long streamAddress, int offset) {
        synchronized (mSyncObject) {
            checkStreamHandle(streamAddress);
            return getAdaptationSetRepresentation(streamAddress, offset);
        }
    }

    public int getStreamQualityLevelCount(long streamAddress) {
        synchronized (mSyncObject) {
            checkStreamHandle(streamAddress);
            return getAdaptationSetRepresentationCount(streamAddress);
        }
    }

    /**
     * Classification by MIME type is done in getAdaptationSetType.
     */
    public StreamType getStreamIndexType(long streamAddress) {
        synchronized (mSyncObject) {
            checkStreamHandle(streamAddress);
            return getAdaptationSetType(streamAddress);
        }
    }

    @Nullable
    public String getAudioChannelConfiguration(final long qualityLevelAddress) {
        synchronized (mSyncObject) {
            checkQualityLevelHandle(qualityLevelAddress);
            final long audioChannelConfigurationHandle = getRepresentationAudioChannelConfiguration(qualityLevelAddress);
            return audioChannelConfigurationHandle == INVALID_HANDLE_VALUE ? null : getAudioChannelConfigurationValue(audioChannelConfigurationHandle);
        }
    }

    /**
     * Returns the minimumUpdatePeriod of the presentation.
     */
    public long getMinimumUpdatePeriod(long manifestHandle) {
        // Raw native value, returned without rescaling.
        synchronized (mSyncObject) {
            checkManifestHandle(manifestHandle);
            return getMpdMinimumUpdatePeriod(manifestHandle);
        }
    }

    /**
     * No handle check is made before the native call.
     */
    @Nullable
    public String getPeriodIdString(final long periodHandle) {
        synchronized (mSyncObject) {
            return getPeriodId(periodHandle);
        }
    }

    /**
     * No handle check, so isEncrypted and getAvailableStream rely on their own checks before
     * calling this.
     */
    public int getPeriodCount(long manifestHandle) {
        synchronized (mSyncObject) {
            return getMpdPeriodCount(manifestHandle);
        }
    }

    /**
     * Like every stream-level segment lookup below, this reads only representation 0 of the
     * adaptation set and returns 0 when that representation or its segment list is missing.
     */
    public long getStreamTimeScaleFromSegmentList(long streamHandle) {
        synchronized (mSyncObject) {
            checkStreamHandle(streamHandle);
            long timescale = 0;
            final long qualityLevel = getAdaptationSetRepresentation(streamHandle, 0);
            if (qualityLevel != 0) {
                final long segmentList = getRepresentationSegmentList(qualityLevel);
                if (segmentList != 0) {
                    timescale = getSegmentListTimescale(segmentList);
                }
            }
            return timescale;
        }
    }

    /**
     * Number of media ranges in representation 0's segment list, or 0 without one.
     */
    public int getStreamChunkCountFromSegmentList(final long streamHandle) {
        synchronized (mSyncObject) {
            checkStreamHandle(streamHandle);
            int count = 0;
            final long qualityLevel = getAdaptationSetRepresentation(streamHandle, 0);
            if (qualityLevel != 0) {
                final long segmentList = getRepresentationSegmentList(qualityLevel);
                if (segmentList != 0) {
                    count = getSegmentListMediaRangeCount(segmentList);
                }
            }
            return count;
        }
    }

    /**
     * Despite the name, the handle is checked and used as an adaptation set; the chunk count comes
     * from representation 0's segment timeline, or 0 without a template.
     */
    public int getStreamChunkCountFromSegmentTemplate(final long qualityLevelHandle) {
        synchronized (mSyncObject) {
            checkStreamHandle(qualityLevelHandle);
            int count = 0;

            final long qualityLevel = getAdaptationSetRepresentation(qualityLevelHandle, 0);
            if (qualityLevel != 0) {
                final long segmentTemplate = getRepresentationSegmentTemplate(qualityLevel);
                if (segmentTemplate != 0) {
                    count = getSegmentTimelineChunkCount(segmentTemplate);
                }
            }

            return count;
        }
    }

    /**
     * qualityLevel is the representation index and chunkIndex the segment index; both go to native
     * code unchecked.
     */
    public long getStreamChunkSize(long streamHandle, int qualityLevel, int chunkIndex) {
        synchronized (mSyncObject) {
            checkStreamHandle(streamHandle);
            return getFragmentSize(streamHandle, qualityLevel, chunkIndex);
        }
    }

    /**
     * Same indexing as getStreamChunkSize, returning the byte range as text.
     */
    public String getStreamChunkRange(long streamHandle, int qualityLevel, int chunkIndex) {
        synchronized (mSyncObject) {
            checkStreamHandle(streamHandle);
            return getRange(streamHandle, qualityLevel, chunkIndex);
        }
    }

    /**
     * Handle to the adaptation set's segment durations, consumed by the two methods that follow.
     */
    public long getSegmentDurationsHandle(long streamHandle) {
        synchronized (mSyncObject) {
            checkStreamHandle(streamHandle);
            return getAdaptationSetSegmentDurations(streamHandle);
        }
    }

    /**
     * Converts a duration from the durations timescale to manifest units. With duration 48000 and
     * timescale 24000 the result is 2.0 s, that is 20,000,000. A timescale of 0 or less throws
     * IllegalArgumentException.
     */
    public long getStreamChunkDurationFromSegmentDurations(long durationsHandle, int index) {
        synchronized (mSyncObject) {
            Preconditions.checkState(durationsHandle != INVALID_HANDLE_VALUE, "Invalid segment durations handle");
            final int timescale = getSegmentDurationsTimescale(durationsHandle);
            Preconditions.checkArgument(timescale > 0, "timescale");
            return (long) (((double) getSegmentDuration(durationsHandle, index) / (double) timescale) * HUNDREDS_OF_NANOS_IN_A_SECOND);
        }
    }

    /**
     * Same conversion for the segment's start time. Timestamp 90000 at timescale 90000 is 1 s,
     * giving 10,000,000.
     */
    public long getStreamChunkTimestamp(final long durationsHandle, final int index) {
        synchronized (mSyncObject) {
            Preconditions.checkState(durationsHandle != INVALID_HANDLE_VALUE, "Invalid segment durations handle");
            final int timescale = getSegmentDurationsTimescale(durationsHandle);
            Preconditions.checkArgument(timescale > 0, "timescale");
            return (long) (((double) getSegmentDurationTimestamp(durationsHandle, index) / (double) timescale) * HUNDREDS_OF_NANOS_IN_A_SECOND);
        }
    }

    /**
     * Start time of timeline entry repeatIndex in representation 0's template, rescaled: time
     * 180000 at timescale 90000 gives 20,000,000. Missing representation or template gives 0.
     */
    public long getStreamChunkTimeStampFromSegmentTemplate(final long streamHandle, final int repeatIndex) {
        synchronized (mSyncObject) {
            checkStreamHandle(streamHandle);
            long chunkTimeStamp = 0;
            final long qualityLevel = getAdaptationSetRepresentation(streamHandle, 0);
            if (qualityLevel != 0) {
                final long segmentTemplate = getRepresentationSegmentTemplate(qualityLevel);
                if (segmentTemplate != 0) {
                    final int timescale = getSegmentTemplateTimescale(segmentTemplate);
                    final long rawTime = getSegmentTimelineTime(segmentTemplate, repeatIndex);
                    chunkTimeStamp = (long) (((double) rawTime / (double) timescale) * HUNDREDS_OF_NANOS_IN_A_SECOND);
                }
            }
            return chunkTimeStamp;
        }
    }

    /**
     * Offset of timeline entry repeatIndex, rescaled the same way as
     * getStreamChunkTimeStampFromSegmentTemplate; 0 when representation 0 or its template is
     * missing.
     */
    public long getStreamChunkTimeOffsetFromSegmentTemplate(final long streamHandle, final int repeatIndex) {
        synchronized (mSyncObject) {
            checkStreamHandle(streamHandle);
            long chunkTimeOffset = 0;
            final long qualityLevel = getAdaptationSetRepresentation(streamHandle, 0);
            if (qualityLevel != 0) {
                final long segmentTemplate = getRepresentationSegmentTemplate(qualityLevel);
                if (segmentTemplate != 0) {
                    final int timescale = getSegmentTemplateTimescale(segmentTemplate);
                    final long rawTime = getSegmentTimelineTimeOffset(segmentTemplate, repeatIndex);
                    chunkTimeOffset = (long) (((double) rawTime / (double) timescale) * HUNDREDS_OF_NANOS_IN_A_SECOND);
                }
            }
            return chunkTimeOffset;
        }
    }

    /**
     * Duration of timeline entry repeatIndex, rescaled: 96000 at timescale 48000 is 2 s, giving
     * 20,000,000. The int is widened to long before the double division.
     */
    public long getStreamChunkDurationFromSegmentTemplate(final long streamHandle, final int repeatIndex) {
        synchronized (mSyncObject) {
            checkStreamHandle(streamHandle);
            long chunkDuration = 0;
            final long qualityLevel = getAdaptationSetRepresentation(streamHandle, 0);
            if (qualityLevel != 0) {
                final long segmentTemplate = getRepresentationSegmentTemplate(qualityLevel);
                if (segmentTemplate != 0) {
                    final int timescale = getSegmentTemplateTimescale(segmentTemplate);
                    final int duration = getSegmentTimelineDuration(segmentTemplate, repeatIndex);
                    chunkDuration = (long) (((double) (long) duration / (double) timescale) * HUNDREDS_OF_NANOS_IN_A_SECOND);
                }
            }
            return chunkDuration;
        }
    }

    /**
     * Initialization URL template, or the empty string when the representation has no segment
     * template.
     */
    public String getInitializationFromSegmentTemplate(final long qualityLevelHandle) {
        synchronized (mSyncObject) {
            checkQualityLevelHandle(qualityLevelHandle);

            String initialization = "";
            final long segmentTemplate = getRepresentationSegmentTemplate(qualityLevelHandle);
            if (segmentTemplate != 0) {
                initialization = getSegmentTemplateInitialization(segmentTemplate);
            }

            return initialization;
        }
    }

    /**
     * Media URL template, or the empty string when the representation has no segment template.
     */
    public String getMediaFromSegmentTemplate(final long qualityLevelHandle) {
        synchronized (mSyncObject) {
            checkQualityLevelHandle(qualityLevelHandle);

            String media = "";
            final long segmentTemplate = getRepresentationSegmentTemplate(qualityLevelHandle);
            if (segmentTemplate != 0) {
                media = getSegmentTemplateMedia(segmentTemplate);
            }
            return media;
        }
    }

    /**
     * A zero handle is ignored, so releasing twice with a zeroed handle is harmless. Freeing and
     * clearing happen under the same lock that every cached read takes.
     */
    public void releaseManifest(final long manifestHandle) {
        synchronized (mSyncObject) {
            if (manifestHandle != INVALID_HANDLE_VALUE) {
                release(manifestHandle);
                // Cache keys are native addresses that die with the manifest. The whole cache is
                // emptied, not only this manifest's entries, so freed addresses reused by a later
                // manifest cannot return stale frame rates.
                mCachedQualityLevelFrameRate.clear();
            }
        }
    }

    /**
     * Holds the lock across initialization and parsing, so only one manifest is parsed at a time
     * and the first caller performs the library check.
     */
    public Manifest parse(@Nonnull final ByteBuffer bytes,
                          @Nonnull final DrmScheme drmScheme) throws ContentException {
        synchronized (mSyncObject) {
            if (!mInitialized) {
                initialize();
            }
            int manifestFlags;
            // The flag is re-read from DashConfig on every parse, so a config change applies to
            // the next manifest.
            if (mDashConfig.getIsDashManifestValidateParsedObjectGraphEnabled()) {
                manifestFlags = BehaviorFlags.MANIFEST_FLAGS_VALIDATE_OBJECT_GRAPH;
            } else {
                manifestFlags = BehaviorFlags.MANIFEST_FLAGS_NONE;
           }
            // The native parser receives the buffer returned by
            // Mp4FragmentJni.getDirectByteBuffer, and its capacity, not its remaining bytes, is
            // passed as the manifest size.
            final ByteBuffer directByteBuffer = Mp4FragmentJni.getDirectByteBuffer(bytes);
            // Native failure surfaces as ContentException, so no DashManifest is built around an
            // invalid handle.
            final long mpdManifestHandle = parse(directByteBuffer, directByteBuffer.capacity(), manifestFlags);
            return new DashManifest(this, mpdManifestHandle, drmScheme, SmoothStreamingPlaybackConfig.INSTANCE);
        }
    }

    /**
     * Returns the epoch time in milliseconds from the period's UTC time supplemental property, or -1 if none can be parsed.
     */
    public long getPeriodEncodeTimeEpochMillis(final long periodAddress) {
        synchronized (mSyncObject) {
            checkPeriodHandle(periodAddress);
            final int supplementalPropertyCount = getSupplementalPropertyCountFromPeriod(periodAddress);
            SupplementalProperty supplementalProperty;
            for (int i = 0; i < supplementalPropertyCount; i++) {
                supplementalProperty = getSupplementalPropertyFromPeriod(periodAddress, i);
                if (supplementalProperty != null && supplementalProperty.getSchemeIdUri()
                        .equalsIgnoreCase(UTC_TIME_SCHEME_ID_URI)) {
                    try {
                        // The shared formatter is used only while mSyncObject is held, which keeps
                        // its internal state consistent across threads.
                        return mRFC_3339_DATE_FORMAT.parse(supplementalProperty.getValue())
                                .getTime();
                    } catch (final ParseException e) {
                        // Log and try the next property.
                        DLog.exceptionf(e, "Exception while parsing period encode utc time: ");
                    }
                }
            }
            return -1L;
        }
    }

    /**
     * No handle check; the native start value is returned without rescaling.
     */
    public long getPeriodStartTime(final long periodHandle) {
        synchronized (mSyncObject) {
            return getPeriodStart(periodHandle);
        }
    }

    /**
     * Adaptation-set language attribute as reported natively.
     */
    public String getStreamLanguage(long streamHandle) {
        synchronized (mSyncObject) {
            checkStreamHandle(streamHandle);
            return getAdaptationSetLanguage(streamHandle);
        }
    }

    /**
     * Audio track id attribute of the adaptation set.
     */
    public String getStreamAudioTrackId(long streamHandle) {
        synchronized (mSyncObject) {
            checkStreamHandle(streamHandle);
            return getAdaptationSetAudioTrackId(streamHandle);
        }
    }

    /**
     * Parsing the aspect ratio text into a number is left to
     * DashManifestUtil.convertAspectRatioStringToDouble.
     */
    public double getStreamDisplayAspectRatio(long streamHandle) {
        return DashManifestUtil.convertAspectRatioStringToDouble(getAdaptationSetAspectRatio(streamHandle));
    }
}
