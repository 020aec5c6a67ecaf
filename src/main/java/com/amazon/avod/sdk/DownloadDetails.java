/*
 * Carries the details of one download across process boundaries by flattening them into a Bundle.
 * writeToParcel fills a Bundle through writeToBundle and writes it, and CREATOR reads that Bundle
 * back through the private Bundle constructor. Both sides must agree on the Field keys and on how
 * the state and location enums are encoded, which is by constant name. Title aliases travel as a
 * string list, and matchesTitleIdentifier checks them together with the ASIN.
 */
package com.amazon.avod.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DownloadDetails implements Parcelable {

    /**
     * Rebuilds an instance from the single Bundle that writeToParcel wrote.
     */
    final public static Parcelable.Creator<DownloadDetails> CREATOR = new Parcelable.Creator<DownloadDetails>() {
        @Override
        public DownloadDetails createFromParcel(final Parcel source) {
            return new DownloadDetails(source);
        }

        @Override
        public DownloadDetails[] newArray(final int size) {
            return new DownloadDetails[size];
        }
    };

    private final static boolean IS_UNLIMITED_DEFAULT = false;

    private final String mAsin;
    private final String mDirectedId;
    private final String mOwningAppPackageName;
    private final long mDownloadedFileSize;
    private final String mDownloadedFilePath;
    private final DownloadState mDownloadState;
    private final DownloadLocation mDownloadLocation;
    private final boolean mIsUnlimited;
    private final Set<String> mTitleAliases;

    /**
     * Each constant's bundle key is its number rendered in hex, so TITLE_IDS(8) gives "8" and a
     * tenth field numbered 10 would give "a". Changing or reusing a number changes the stored
     * format, so the reader and writer must both change together.
     */
    enum Field {
        ASIN(0),
        DIRECTED_ID(1),
        OWNING_APP_PACKAGE_NAME(2),
        DOWNLOADED_FILE_SIZE(3),
        DOWNLOADED_FILE_PATH(4),
        DOWNLOAD_STATE(5),
        DOWNLOAD_LOCATION(6),
        IS_UNLIMITED(7),
        TITLE_IDS(8);

        private final int mBundleKey;

        private Field(final int bundleKey) {
            mBundleKey = bundleKey;
        }

        public String getBundleKey() {
            return Integer.toHexString(mBundleKey);
        }

        /**
         * Looks up constants by enum name such as "ASIN", not by bundle key. An unrecognised name
         * makes valueOf throw IllegalArgumentException.
         */
        public static List<Field> valuesOf(final List<String> stringValues) {
            final List<Field> values = new ArrayList<Field>();
            for (final String stringValue : stringValues) {
                values.add(Field.valueOf(stringValue));
            }
            return values;
        }
    }

    /**
     * Package-private constructor, does not explicitly set list of aliases; title identifiers
     * are then matched against the ASIN only.
     */
    DownloadDetails(final String asin, final String directedId, final String owningAppPackageName,
            final long downloadedFileSize, final String downloadedFilePath,
            final DownloadState downloadState, final DownloadLocation downloadLocation, final boolean isUnlimited) {
        // The alias set starts empty here, so only the ASIN matches until parceling. Because
        // writeToBundle then writes that empty list, the rebuilt copy also has no aliases; the
        // ASIN fallback in the Bundle constructor applies only when the key is absent.
        this(asin, directedId, owningAppPackageName, downloadedFileSize, downloadedFilePath, downloadState,
                downloadLocation, isUnlimited, new HashSet<String>());
    }

    /**
     * Package-private constructor which initializes the alias list explicitly.
     */
    DownloadDetails(final String asin, final String directedId, final String owningAppPackageName,
            final long downloadedFileSize, final String downloadedFilePath,
            final DownloadState downloadState, final DownloadLocation downloadLocation,
            final boolean isUnlimited, final Set<String> titleAliases) {

        this.mAsin = asin;
        this.mDirectedId = directedId;
        this.mOwningAppPackageName = owningAppPackageName;
        this.mDownloadedFileSize = downloadedFileSize;
        this.mDownloadedFilePath = downloadedFilePath;
        this.mDownloadState = downloadState;
        this.mDownloadLocation = downloadLocation;
        this.mIsUnlimited = isUnlimited;
        // The set is kept as passed rather than copied, so later changes the caller makes to it
        // show through matchesTitleIdentifier.
        this.mTitleAliases = titleAliases;
    }

    private DownloadDetails(final Parcel source) {
        this(source.readBundle());
    }

    private DownloadDetails(final Bundle data) {
        // Missing string keys decode to null, a missing size to 0, a missing state or location to
        // UNKNOWN, and a missing unlimited flag to IS_UNLIMITED_DEFAULT. A missing alias list
        // becomes a set holding just the ASIN.
        this(data.getString(Field.ASIN.getBundleKey()),
                data.getString(Field.DIRECTED_ID.getBundleKey()),
                data.getString(Field.OWNING_APP_PACKAGE_NAME.getBundleKey()),
                data.getLong(Field.DOWNLOADED_FILE_SIZE.getBundleKey()),
                data.getString(Field.DOWNLOADED_FILE_PATH.getBundleKey()),
                downloadStateFromString(data.getString(Field.DOWNLOAD_STATE.getBundleKey())),
                downloadLocationFromString(data.getString(Field.DOWNLOAD_LOCATION.getBundleKey())),
                data.containsKey(Field.IS_UNLIMITED.getBundleKey()) ? data.getBoolean(Field.IS_UNLIMITED.getBundleKey())
                        : IS_UNLIMITED_DEFAULT,
                data.containsKey(Field.TITLE_IDS.getBundleKey()) ?
                        new HashSet<String>(data.getStringArrayList(Field.TITLE_IDS.getBundleKey())) :
                        new HashSet<String>(Arrays.asList(data.getString(Field.ASIN.getBundleKey()))));
    }

    private static DownloadLocation downloadLocationFromString(final String downloadLocationString) {
        // A non-null string that names no constant makes valueOf throw IllegalArgumentException
        // rather than fall back to UNKNOWN.
        return (downloadLocationString == null) ?
                DownloadLocation.UNKNOWN : DownloadLocation.valueOf(downloadLocationString);
    }

    private static String stringFromDownloadLocation(final DownloadLocation downloadLocation) {
        // A null location is written as null, which reads back as UNKNOWN, so null does not
        // survive a round trip unchanged.
        return (downloadLocation == null) ? null : downloadLocation.name();
    }

    private static DownloadState downloadStateFromString(final String downloadStateString) {
        // Like the location, a null state string decodes to UNKNOWN, and an unrecognised name
        // throws.
        return (downloadStateString == null) ?
                DownloadState.UNKNOWN : DownloadState.valueOf(downloadStateString);
    }

    private static String stringFromDownloadState(final DownloadState downloadState) {
        return (downloadState == null) ? null : downloadState.name();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getAsin() {
        return mAsin;
    }

    /**
     * @return The directed id of the profile this download is attributed to.
     */
    public String getDirectedId() {
        return mDirectedId;
    }

    public DownloadLocation getDownloadLocation() {
        return mDownloadLocation;
    }

    public DownloadState getDownloadState() {
        return mDownloadState;
    }

    public String getDownloadedFilePath() {
        return mDownloadedFilePath;
    }

    public long getDownloadedFileSize() {
        return mDownloadedFileSize;
    }

    public String getOwningAppPackageName() {
        return mOwningAppPackageName;
    }

    public boolean isUnlimited() {
        return mIsUnlimited;
    }

    /**
     * @return true if the title identifier passed in is the ASIN or an alias for this known download, else false.
     */
    public boolean matchesTitleIdentifier(final String titleIdentifier) {
        // A null titleIdentifier throws NullPointerException, because equals is called on it.
        return titleIdentifier.equals(mAsin) || mTitleAliases.contains(titleIdentifier);
    }

    /**
     * Writes members out to a bundle.
     * @param output - The Bundle written to.
     */
    public void writeToBundle(final Bundle output) {
        output.putString(Field.ASIN.getBundleKey(), mAsin);
        output.putString(Field.DIRECTED_ID.getBundleKey(), mDirectedId);
        output.putString(Field.OWNING_APP_PACKAGE_NAME.getBundleKey(), mOwningAppPackageName);
        output.putLong(Field.DOWNLOADED_FILE_SIZE.getBundleKey(), mDownloadedFileSize);
        output.putString(Field.DOWNLOADED_FILE_PATH.getBundleKey(), mDownloadedFilePath);
        output.putString(Field.DOWNLOAD_STATE.getBundleKey(), stringFromDownloadState(mDownloadState));
        output.putString(Field.DOWNLOAD_LOCATION.getBundleKey(), stringFromDownloadLocation(mDownloadLocation));
        output.putBoolean(Field.IS_UNLIMITED.getBundleKey(), mIsUnlimited);

        // The aliases are written as an ArrayList, since a Bundle stores string lists rather than
        // sets. The list order follows the set's iteration order, and reading it back into a
        // HashSet discards that order.
        output.putStringArrayList(Field.TITLE_IDS.getBundleKey(),
                new ArrayList<String>(mTitleAliases));
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Packing every field into one Bundle keeps the parcel layout to a single entry, so the
        // CREATOR only has to call readBundle.
        final Bundle bundledData = new Bundle();
        writeToBundle(bundledData);
        dest.writeBundle(bundledData);
    }
}
