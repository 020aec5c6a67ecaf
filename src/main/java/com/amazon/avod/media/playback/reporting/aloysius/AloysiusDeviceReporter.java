/*
 * Builds a single device description event and adds it to a media event queue each time produce is
 * called. The event draws on Android build constants, the injected device identity, the player
 * name and the app's package data. The public constructor resolves package info and the client
 * version string from a Context, then hands off to the package-private constructor, which takes
 * those values directly. The first produce call assembles the event through the nested Builder
 * into immutable Hardware and Software value objects and caches it, so later calls queue the same
 * instance. initialize and terminate do nothing, so produce needs no prior setup.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.VisibleForTesting;

import com.amazon.avod.app.VersionProperties;
import com.amazon.avod.media.events.MediaEventProducer;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

/**
 * Reporter dedicated for reporting device information to Aloysius.
 * Uses {@link MediaEventProducer} to populate {@link MediaEventQueue} with {@link DeviceMediaEvent}.
 */
public class AloysiusDeviceReporter implements MediaEventProducer {
    /**
     * Read once when the class loads, so every event from any instance carries the same device
     * strings.
     */
    private static final String MANUFACTURER = Build.MANUFACTURER;
    private static final String MODEL = Build.MODEL;
    private static final String CHIPSET = Build.BOARD;
    private static final String FIRMWARE_VERSION = Build.FINGERPRINT;
    private static final String OS_VERSION = Build.VERSION.RELEASE;

    /**
     * Client version reported when package info is unavailable or has no versionName.
     */
    private static final String DEFAULT_VERSION_NAME = "1.01.000";

    /**
     * Number of versionCode digits, taken in front of the debug release digits, that form the minor version.
     */
    private static final int MINOR_VERSION_LENGTH = 4;

    /**
     * Number of trailing versionCode digits that form the debug release and are left out of the app version.
     */
    private static final int DEBUG_RELEASE_LENGTH = 2;

    // Built on first use and reused afterwards.
    private MediaEvent mCachedMediaEvent;

    /**
     * Checked non-null in the constructor; each produce call adds one event to it.
     */
    private final MediaEventQueue mMediaEventQueue;
    private final DeviceIdentity mDeviceIdentity;
    private String mPlayerName;
    private String mPackageName;
    /**
     * May be null when the package lookup failed, in which case getAppVersion uses a fixed minor
     * of 1.
     */
    private PackageInfo mPackageInfo;
    private String mATVClientVersion;

    /**
     * Looks up the package info twice, once to store it and once to derive the client version. If
     * the lookup fails both results are null and the player version falls back to
     * DEFAULT_VERSION_NAME.
     */
    @Inject
    public AloysiusDeviceReporter(@Nonnull final MediaEventQueue mediaEventQueue,
                           @Nonnull final DeviceIdentity deviceIdentity,
                           @Nonnull final String playerName,
                           @Nonnull final Context context) {
        this(mediaEventQueue, deviceIdentity, playerName, context.getPackageName(), getPackageInfo(context, context.getPackageName()),
                getClientVersion(getPackageInfo(context, context.getPackageName())));
    }

    /**
     * Constructs a new {@code AloysiusDeviceReporter} instance.
     *
     * @param mediaEventQueue The queue to which {@link DeviceMediaEvent} is reported. (Not {@code null})
     * @param deviceIdentity The provider for hardware data. (Not {@code null})
     * @param player The name of the player software. (Not {@code null})
     * @param packageName The application package name. (Not {@code null})
     * @param packageInfo The application package info. (Nullable)
     * @param version The player software version. (Not {@code null})
     */
    @VisibleForTesting
    AloysiusDeviceReporter(@Nonnull final MediaEventQueue mediaEventQueue,
            @Nonnull final DeviceIdentity deviceIdentity,
            @Nonnull final String player,
            @Nonnull final String packageName,
            @Nullable final PackageInfo packageInfo,
            @Nonnull final String version) {
        // Each required argument fails fast with a NullPointerException naming it; only
        // packageInfo may be null.
        mMediaEventQueue = Preconditions.checkNotNull(mediaEventQueue, "mediaEventQueue");
        mDeviceIdentity = Preconditions.checkNotNull(deviceIdentity, "deviceIdentity");
        mPlayerName = Preconditions.checkNotNull(player, "playerName");
        mPackageName = Preconditions.checkNotNull(packageName, "packageName");
        mPackageInfo = packageInfo;
        mATVClientVersion = Preconditions.checkNotNull(version, "version");
    }

    /**
     * Sets every builder part before build. Software rejects a missing application or player, and
     * Hardware rejects a null manufacturer or device type id, so a null from getDeviceTypeId makes
     * this method throw.
     */
    private MediaEvent createMediaEvent() {

        DeviceMediaEvent.Builder deviceMediaEventBuilder = new DeviceMediaEvent.Builder();

        deviceMediaEventBuilder.hardware(MANUFACTURER,
                MODEL, CHIPSET, mDeviceIdentity.getDeviceTypeId());

        deviceMediaEventBuilder.firmware(FIRMWARE_VERSION);

        deviceMediaEventBuilder.operatingSystem("Android", OS_VERSION);

        // The application version is the numeric result of getAppVersion turned back into text,
        // while the player version is the versionName-based client version.
        deviceMediaEventBuilder.application(mPackageName, String.valueOf(getAppVersion()));

        deviceMediaEventBuilder.player(mPlayerName, mATVClientVersion);

        // The device id becomes the nullable attribution tag of the Software part.
        deviceMediaEventBuilder.attributeTag(mDeviceIdentity.getDeviceId());

        return deviceMediaEventBuilder.build();
    }

    private int getAppMajorVersion() {
        return VersionProperties.getInstance().getVersionNumber();
    }

    /**
     * Joins the major version with four digits taken from the package versionCode as decimal text,
     * then parses the result. For versionCode 123456789 and major 3, the string has length 9,
     * start is 9 - 4 - 2 = 3 and end is 7. The minor is then "4567" and the result is 34567. With
     * no package info and major 3, the result is 31.
     */
    private int getAppVersion() {
        final int buildMajor = getAppMajorVersion();

        // Default minor used when package info is missing.
        String minorString = "1";

        // The versionCode needs at least six digits; with fewer, start is negative and substring
        // throws StringIndexOutOfBoundsException.
        if (mPackageInfo != null) {
            final String versionString = Integer.toString(mPackageInfo.versionCode);

            // The minor version is the block of digits right before the trailing debug release digits.
            int start = versionString.length() - MINOR_VERSION_LENGTH - DEBUG_RELEASE_LENGTH;
            int end = versionString.length() - DEBUG_RELEASE_LENGTH;

            minorString = versionString.substring(start, end);
        }

        // This is string concatenation, not addition. parseInt throws NumberFormatException if the
        // joined digits exceed Integer.MAX_VALUE.
        return Integer.parseInt(
                buildMajor +
                minorString);
    }

    /**
     * Falls back to DEFAULT_VERSION_NAME for a null package info or a null versionName; an empty
     * versionName is passed through unchanged.
     */
    private static String getClientVersion(@Nullable final PackageInfo pi) {
        if (pi == null || pi.versionName == null) {
            return DEFAULT_VERSION_NAME;
        }
        return pi.versionName;
    }

    /**
     * Builds the event on the first call and returns the cached instance afterwards. The instance
     * fields it reads are set only in the constructor, so the cached copy matches them.
     */
    private MediaEvent getDeviceMediaEvent() {
        if (mCachedMediaEvent == null) {
            mCachedMediaEvent = createMediaEvent();
        }
        return mCachedMediaEvent;
    }

    /**
     * Returns null instead of throwing when no package has that name, logging a warning; both
     * callers accept the null.
     */
    private static PackageInfo getPackageInfo(@Nonnull final Context context, @Nonnull final String packageName) {
        PackageInfo pi;
        try {
            // Flags 0 requests only the basic package info, which already carries versionCode and
            // versionName.
            pi = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException nnfe) {
            DLog.warnf("Couldn't read package version");
            return null;
        }
        return pi;
    }

    /**
     * Nothing to set up, because the event is built lazily in produce.
     */
    @Override
    public void initialize() {
    }

    /**
     * Queues the cached event, so repeated produce calls add the same object to the queue several
     * times.
     */
    @Override
    public void produce() {
        final MediaEvent mediaEvent = getDeviceMediaEvent();
        mMediaEventQueue.add(mediaEvent);
    }

    @Override
    public void terminate() {
    }

    /**
     * Immutable snapshot of device data reported as MediaEventType.Device; it is created only
     * through its Builder.
     */
    @VisibleForTesting
    static class DeviceMediaEvent implements MediaEvent {
        private final Hardware mHardware;
        private final Software mSoftware;

        private DeviceMediaEvent(@Nonnull final Builder builder) {
            Preconditions.checkNotNull(builder, "builder");

            mHardware = builder.mHardware;
            // Software is created here from the builder's parts rather than in the builder, so its
            // null checks run at build time.
            mSoftware = new Software(builder.mFirmware, builder.mOperatingSystem, builder.mApplication, builder.mPlayer, builder.mAttributeTag);
        }

        @Override
        @Nonnull
        public MediaEventType getMediaEventType() {
            return MediaEventType.Device;
        }

        @Nonnull
        public Software getSoftware() {
            return mSoftware;
        }

        @Nonnull
        public Hardware getHardware() {
            return mHardware;
        }

        /**
         * Class represents device's hardware info.
         */
        public static class Hardware {
            private final String mManufacturer;
            private final String mModelName;
            private final String mChipset;
            private final String mClassTypeId;

            /**
             * Manufacturer and class type id are required; model name and chipset may be null.
             */
            private Hardware(@Nonnull final String manufacturer,
                             @Nullable final String modelName,
                             @Nullable final String chipset,
                             @Nonnull final String classTypeId) {
                mManufacturer = Preconditions.checkNotNull(manufacturer, "manufacturer");
                mModelName = modelName;
                mChipset = chipset;
                mClassTypeId = Preconditions.checkNotNull(classTypeId, "classTypeId");
            }

            @Nonnull
            public String getManufacturer() {
                return mManufacturer;
            }

            @Nullable
            public String getModelName() {
                return mModelName;
            }

            @Nullable
            public String getChipset() {
                return mChipset;
            }

            @Nonnull
            public String getClassTypeId() {
                return mClassTypeId;
            }
        }

        /**
         * Class represents device's software info.
         */
        @VisibleForTesting
        static class Software {
            private final Firmware mFirmware;
            private final SoftwareInfo mOperatingSystem;
            private final SoftwareInfo mApplication;
            private final SoftwareInfo mPlayer;
            private final String mAttributionTag;

            /**
             * Only application and player are checked; firmware, operating system and attribution
             * tag may be null, matching the nullable getters.
             */
            private Software(
                    @Nonnull final Firmware firmware,
                    @Nonnull final SoftwareInfo operatingSystem,
                    @Nonnull final SoftwareInfo application,
                    @Nonnull final SoftwareInfo player,
                    @Nullable final String attributionTag) {
                mFirmware = firmware;
                mOperatingSystem = operatingSystem;
                mApplication = Preconditions.checkNotNull(application, "application");
                mPlayer = Preconditions.checkNotNull(player, "player");
                mAttributionTag = attributionTag;
            }

            @Nullable
            public Firmware getFirmware() {
                return mFirmware;
            }

            @Nullable
            public SoftwareInfo getOperatingSystem() {
                return mOperatingSystem;
            }

            @Nonnull
            public SoftwareInfo getApplication() {
                return mApplication;
            }

            @Nonnull
            public SoftwareInfo getPlayer() {
                return mPlayer;
            }

            @Nullable
            public String getAttributionTag() {
                return mAttributionTag;
            }

            /**
             * Class represents generic software info.
             */
            @VisibleForTesting
            static class SoftwareInfo {
                private final String mName;
                private final String mVersion;

                /**
                 * Both name and version are required, though an empty string is accepted.
                 */
                private SoftwareInfo(@Nonnull final String name,
                                     @Nonnull final String version) {
                    mName = Preconditions.checkNotNull(name, "name");
                    mVersion = Preconditions.checkNotNull(version, "version");
                }

                @Nonnull
                public String getName() {
                    return mName;
                }

                @Nonnull
                public String getVersion() {
                    return mVersion;
                }
            }

            /**
             * Class represents device's firmware
             */
            @VisibleForTesting
            static class Firmware {
                private final String mVersion;

                private Firmware(@Nonnull final String version) {
                    mVersion = Preconditions.checkNotNull(version, "version");
                }

                @Nonnull
                public String getVersion() {
                    return mVersion;
                }
            }
        }

        /**
         * Each setter replaces any earlier value and returns the builder for chaining. Parts never
         * set stay null until build runs the null checks.
         */
        private static class Builder {
            private Hardware mHardware;
            private Software.Firmware mFirmware;
            private Software.SoftwareInfo mOperatingSystem;
            private Software.SoftwareInfo mApplication;
            private Software.SoftwareInfo mPlayer;
            private String mAttributeTag;

            /**
             * Wraps the four strings into a Hardware immediately, so the manufacturer and class
             * type id checks run here rather than at build.
             */
            public Builder hardware(@Nonnull final String manufacturer,
                                    @Nonnull final String modelName,
                                    @Nonnull final String chipset,
                                    @Nonnull final String classTypeId) {
                mHardware = new Hardware(
                        manufacturer,
                        modelName,
                        chipset,
                        classTypeId);
                return this;
            }

            public Builder firmware(@Nonnull final String version) {
                mFirmware = new Software.Firmware(version);
                return this;
            }

            public Builder operatingSystem(@Nonnull final String name,
                                           @Nonnull final String version) {
                mOperatingSystem = new Software.SoftwareInfo(
                        name,
                        version);
                return this;
            }

            public Builder application(@Nonnull final String name,
                                       @Nonnull final String version) {
                mApplication = new Software.SoftwareInfo(
                        name,
                        version);
                return this;
            }

            public Builder player(@Nonnull final String name,
                                  @Nonnull final String version) {
                mPlayer = new Software.SoftwareInfo(
                        name,
                        version);
                return this;
            }

            /**
             * Stored as is; null is allowed.
             */
            public Builder attributeTag(@Nullable final String attributeTag) {
                mAttributeTag = attributeTag;
                return this;
            }

            /**
             * Each call creates a new event from the builder's current state.
             */
            public MediaEvent build() {
                return new DeviceMediaEvent(this);
            }
        }
    }
}
