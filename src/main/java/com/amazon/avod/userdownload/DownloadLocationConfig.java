package com.amazon.avod.userdownload;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import android.util.Pair;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.annotate.SafeBeforeInitialization;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manages configuration of the preferred download location
 */
public class DownloadLocationConfig extends ConfigBase {
    /**
     * Informed when the user changes the download location setting.
     */
    public interface OnDownloadLocationSettingChangeListener {
        /**
         * Notifies when download location setting is changed
         */
        void onSettingChanged();
    }

    /**
     * Joins the title id and the random UUID in relative paths.
     * getBestEffortTitleIdFromRelativePath splits on it to recover the title id.
     */
    static final String SUBDIR_ID_SEPARATOR = "-";

    /**
     * Every method that calls checkInitialized() fails until initialize() completes this latch.
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    private final StorageHelper mStorageHelper;

    private final DeviceProperties mDeviceProperties;

    /**
     * The copy-on-write set lets listeners register while onSettingChanged() iterates, without
     * ConcurrentModificationException. Registering the same listener twice has no effect.
     */
    private final Set<OnDownloadLocationSettingChangeListener> mOnSettingChangeListeners = new CopyOnWriteArraySet<OnDownloadLocationSettingChangeListener>();

    /** Whether the default download location has already been applied. */
    private final ConfigurationValue<Boolean> mIsDownloadToSDCardDefault;

    /** Determines whether download to SD-Card should be default */
    private final ConfigurationValue<Boolean> mIsDownloadToSDCard;

    /**
     * Making constructor visible for testing only.
     */
    @VisibleForTesting
    public DownloadLocationConfig(@Nonnull final StorageHelper storageHelper, @Nonnull final DeviceProperties deviceProperties) {
        super(DownloadLocationConfig.class.getName());
        this.mStorageHelper = Preconditions.checkNotNull(storageHelper, "storageHelper");
        this.mDeviceProperties = Preconditions.checkNotNull(deviceProperties, "deviceProperties");
        // The account default is SD card. On third-party devices
        // setDefaultDownloadLocationIfNeeded() switches it to internal storage once.
        mIsDownloadToSDCard = newBooleanConfigValue("shouldDownloadToSDCard", true, ConfigType.ACCOUNT);
        mIsDownloadToSDCardDefault = newBooleanConfigValue("shouldDownloadToSDCardDefault", false, ConfigType.INTERNAL);
    }

    /**
     * If a preference for downloading to the SD card was set and the SD card is available then
     * we will use that.  Otherwise, we have to download to the internal storage.
     */
    @Nonnull
    private UserDownloadLocation getBestAvailableLocation(@Nonnull final UserDownloadLocation preferredLocation) {
        Preconditions.checkNotNull(preferredLocation, "preferredLocation");

        // SD card is chosen only when it was requested and the external download dir exists.
        // Otherwise internal storage is used.
        final boolean useExternalStorage =
                preferredLocation == UserDownloadLocation.SD_CARD && mStorageHelper.getExternalDownloadDir().isPresent();

        return useExternalStorage ? UserDownloadLocation.SD_CARD : UserDownloadLocation.INTERNAL_STORAGE;
    }

    /**
     * Gets the best attempt at getting the titleId given the relativePath, which is expected to be
     * the titleId followed by a separator and a random UUID (itself five separated parts).
     */
    @Nonnull @Deprecated
    public static String getBestEffortTitleIdFromRelativePath(@Nonnull final String relativePath) {
        Preconditions.checkNotNull(relativePath, "relativePath");

        // For example, "abc-def-" followed by a UUID splits into 7 parts. Dropping the last five
        // parts, which are the UUID, and rejoining gives "abc-def", so hyphens in the title id
        // survive. With fewer than 6 parts the path is returned unchanged.
        final String[] parts = relativePath.split(SUBDIR_ID_SEPARATOR);
        // if split provided a usable titleId then we'll use it but otherwise, we'll just return the path as given.
        if (parts.length >= 6) {
            final List<String> partsWithoutIds = Lists.newArrayList(parts).subList(0, parts.length - 5);
            return Joiner.on(SUBDIR_ID_SEPARATOR.charAt(0)).join(partsWithoutIds);
        } else {
            // don't really have a useful titleId for the download so just return the entire relativePath
            return relativePath;
        }
    }

    @Nonnull
    private Optional<File> getDownloadRoot(@Nonnull final UserDownloadLocation storageType) {
        // Any other location has no root and yields absent.
        if (storageType == UserDownloadLocation.INTERNAL_STORAGE) {
            return Optional.of(mStorageHelper.getInternalDownloadDir());
        } else if (storageType == UserDownloadLocation.SD_CARD) {
            return mStorageHelper.getExternalDownloadDir();
        } else {
            return Optional.absent();
        }
    }

    /**
     * @deprecated use {@link Downloads#getLocationConfig()}.
     * @return The instance of DownloadLocationConfig.
     */
    @Nonnull @Deprecated
    public static DownloadLocationConfig getInstance() {
        return Downloads.getInstance().getLocationConfig();
    }

    private void onSettingChanged() {
        for (final OnDownloadLocationSettingChangeListener onDownloadLocationSettingChangeListener : mOnSettingChangeListeners) {
            onDownloadLocationSettingChangeListener.onSettingChanged();
        }
    }

    /**
     * If the default download location was not configured yet, then set the default download
     * location based on the fire tablet or third party user.
     */
    private void setDefaultDownloadLocationIfNeeded() {
        // Applies only on third-party devices, and only until the INTERNAL flag records that it
        // ran. After that, the user's own SD card choice is never overwritten.
        if (mDeviceProperties.isThirdParty() && !mIsDownloadToSDCardDefault.getValue()) {
            // Set default download location as internal storage for third party user.
            mIsDownloadToSDCard.updateValue(false);
            mIsDownloadToSDCardDefault.updateValue(true);
        }
    }

    /**
     * If the given path is relative, turns it into an absolute one, making an assumption that the
     * specified location is the "current" one.
     *
     * @param location The currently assumed download location
     * @param path The path to the download (relative or absolute)
     * @return The absolute path if available.
     */
    @Nonnull
    @SafeBeforeInitialization
    public Optional<File> getAbsoluteStoragePathIfAvailable(@Nonnull final UserDownloadLocation location,
            @Nullable final File path) {
        final Optional<File> result;

        if (path == null) {
            result = Optional.absent();

        } else if (path.isAbsolute()) {
            result = Optional.of(path);

        } else {
            // Relative path - resolve to absolute
            Preconditions.checkNotNull(location, "location");
            final File root = getDownloadRoot(location).orNull();
            if (root == null) {
                DLog.warnf(
                        "DWNLD Unable to get absolute storage path for a download on %s",
                        location.getPersistenceName());
                result = Optional.absent();
            } else {
                // Resolves against the root of the given location, whether or not the download is
                // actually stored there.
                result = Optional.of(new File(root, path.getPath()));
            }
        }

        return result;
    }

    /**
     * Determines the best location to store a given path for a download. The location may be different than the location requested due to availability
     *
     * @param requestedLocation - The location requested
     * @param path - The relative path to save the download to
     * @return Pair containing the best available {@code UserDownloadLocation }and the corresponding absolute path
     */
    @Nonnull
    @SafeBeforeInitialization
    public Pair<UserDownloadLocation, File> getBestAvailableAbsolutePath(@Nonnull final UserDownloadLocation requestedLocation,
            @Nonnull final File path) {
        Preconditions.checkNotNull(requestedLocation, "location");
        Preconditions.checkNotNull(path, "relativePath");

        final UserDownloadLocation bestLocation = getBestAvailableLocation(requestedLocation);
        // The root comes from requestedLocation and falls back to internal storage only when that
        // root is absent. For SD_CARD and INTERNAL_STORAGE this matches bestLocation.
        final File root = getDownloadRoot(requestedLocation).or(mStorageHelper.getInternalDownloadDir());

        return Pair.create(bestLocation, new File(root, path.getPath()));
    }

    /**
     * @return the current preferred DownloadLocation
     */
    @Nonnull
    public UserDownloadLocation getPreferredDownloadLocation() {
        mInitializationLatch.checkInitialized();
        return shouldDownloadToSDCard() ? UserDownloadLocation.SD_CARD : UserDownloadLocation.INTERNAL_STORAGE;
    }

    /**
     * @return the preferred download location
     */
    @Nonnull
    public File getPreferredDownloadPath() {
        final File downloadPath;
        // An SD card preference still falls back to internal storage when the external download
        // dir is unavailable. The initialization check happens inside shouldDownloadToSDCard().
        if (shouldDownloadToSDCard() && mStorageHelper.getExternalDownloadDir().isPresent()) {
            downloadPath = mStorageHelper.getExternalDownloadDir().get();
        } else {
            downloadPath = mStorageHelper.getInternalDownloadDir();
        }

        return downloadPath;
    }

    /**
     * @param titleId the title id
     * @return relative path
     */
    @Nonnull
    @SafeBeforeInitialization
    public File getRelativePathFromTitleId(@Nonnull final String titleId) {
        Preconditions.checkNotNull(titleId, "titleId");

        // A null parent makes a relative File. The random UUID gives every call a new directory,
        // even for the same title.
        return new File((String) null, titleId + SUBDIR_ID_SEPARATOR + UUID.randomUUID());
    }

    /**
     * Initializes the config
     */
    public void initialize() {
        // The default is applied before complete(), so no reader sees the value before it is set.
        // The log line comes after complete() because shouldDownloadToSDCard() checks the latch.
        mInitializationLatch.start(30, TimeUnit.SECONDS);

        setDefaultDownloadLocationIfNeeded();
        this.mInitializationLatch.complete();

        final String defaultDownloadLocation = shouldDownloadToSDCard() ? "SD card" : "Internal storage";
        DLog.logf("DWNLD Default download location is %s", defaultDownloadLocation);
    }

    /**
     *
     * Registers a listener to download location setting changes
     *
     * @param onSettingChangeListener - Listener to add
     */
    public void registerOnSettingChangeListener(@Nonnull final OnDownloadLocationSettingChangeListener onSettingChangeListener) {
        Preconditions.checkNotNull(onSettingChangeListener, "onSettingChangeListener");
        this.mOnSettingChangeListeners.add(onSettingChangeListener);
        DLog.logf("DWNLD Registered OnDownloadLocationSettingChangeListener: %s", onSettingChangeListener.getClass().getSimpleName());
    }

    /**
     * Sets the user preference for the download location.
     *
     * @param shouldDownloadToSDCard True iff download should go to the external storage
     */
    public void setShouldDownloadToSDCard(final boolean shouldDownloadToSDCard) {
        this.mInitializationLatch.checkInitialized();
        // Listeners are notified only on an actual change. Setting the current value again does
        // nothing.
        if (shouldDownloadToSDCard() != shouldDownloadToSDCard) {
            this.mIsDownloadToSDCard.updateValue(shouldDownloadToSDCard);
            onSettingChanged();
        }
    }

    /**
     * @return True iff download should go to the external storage by default
     */
    public boolean shouldDownloadToSDCard() {
        this.mInitializationLatch.checkInitialized();
        // After the first application this is only a flag check, so running it on every read is
        // cheap.
        setDefaultDownloadLocationIfNeeded();
        return mIsDownloadToSDCard.getValue();
    }
}
